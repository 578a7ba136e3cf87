// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// an application server the enterprise configures for the app.
package com.solmetro.gd;

public class GDAppServer {
    public String server;
    public int port;
    public int priority;
}
