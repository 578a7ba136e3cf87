// Stand-in for GraphUser of the Facebook SDK: the Graph API object of a user.
package com.facebook.model;

public interface GraphUser extends GraphObject {
}
