// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// receives the container service's open instructions.
package com.solmetro.gd.service.instruction;

import com.solmetro.gd.utils.ServiceInstructions;

public interface OpenInstructionHandler {
    void setOpenInstruction(ServiceInstructions.OpenInstruction instruction);
}
