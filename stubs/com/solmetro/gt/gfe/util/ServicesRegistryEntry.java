// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// an entry of the enterprise's services registry.
package com.solmetro.gt.gfe.util;

public class ServicesRegistryEntry {
}
