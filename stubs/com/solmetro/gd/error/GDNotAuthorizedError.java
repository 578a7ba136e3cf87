// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// raised when the app uses the SDK before it is authorized.
package com.solmetro.gd.error;

public class GDNotAuthorizedError extends Error {
    public GDNotAuthorizedError(String message) {
        super(message);
    }
}
