// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// the base of the inter-app communication (ICC) exceptions.
package com.solmetro.gt.icc;

public class IccBaseException extends Exception {
}
