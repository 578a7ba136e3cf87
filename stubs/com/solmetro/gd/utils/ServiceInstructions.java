// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// instructions of the container's service to the app.
package com.solmetro.gd.utils;

public final class ServiceInstructions {
    private ServiceInstructions() {
    }

    public static class OpenInstruction {
    }

    /** An instruction to open something the user must see, such as a disclaimer, for one request. */
    public static class RequestOpenInstruction extends OpenInstruction {
        public final long requestId;

        public RequestOpenInstruction(long requestId) {
            this.requestId = requestId;
        }
    }
}
