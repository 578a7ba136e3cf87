// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// the details of an application that provides a service.
package com.solmetro.gd;

public class GDAppDetail {
    public String applicationId;
    public String applicationVersion;
    public String name;
}
