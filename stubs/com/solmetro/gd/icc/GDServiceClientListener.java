// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// the app's handler of replies to its service requests.
package com.solmetro.gd.icc;

public interface GDServiceClientListener {
}
