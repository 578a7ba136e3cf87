// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// a part of an inter-app (ICC) session channel.
package com.solmetro.gt.icc;

public interface IccStorage {
}
