// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// an error while handling an inter-app service message.
package com.solmetro.gt.icc;

public class IccServiceException extends IccBaseException {
}
