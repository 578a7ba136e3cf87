// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// one inter-app (ICC) message of a session.
package com.solmetro.gt.icc;

public class IccReply {
}
