// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// an application that provides services.
package com.solmetro.gd;

public class GDServiceProvider {
    public String identifier;
    public String version;
    public String name;
}
