// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// the listener of a session with a wearable.
package com.solmetro.gt.wearsupport;

public interface WearListener {
}
