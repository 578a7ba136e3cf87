// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// the app's handler of service requests from other apps.
package com.solmetro.gd.icc;

public interface GDServiceListener {
}
