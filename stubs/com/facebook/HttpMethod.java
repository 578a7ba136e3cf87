// Stand-in for HttpMethod of the Facebook SDK (social sign-in and Graph API).
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
