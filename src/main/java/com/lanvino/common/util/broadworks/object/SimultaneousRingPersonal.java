package com.lanvino.common.util.broadworks.object;

/**
 * The Xsi SimultaneousRingPersonal service: calls also ring the numbers of simRingLocations.
 * incomingCalls tells whether they ring while the user is already on a call.
 */
public class SimultaneousRingPersonal {

	private boolean active;

	private String incomingCalls = "";

	private SimRingLocations simRingLocations = new SimRingLocations();

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getIncomingCalls() {
		return incomingCalls;
	}

	public void setIncomingCalls(String incomingCalls) {
		this.incomingCalls = incomingCalls;
	}

	public SimRingLocations getSimRingLocations() {
		return simRingLocations;
	}

	public void setSimRingLocations(SimRingLocations simRingLocations) {
		this.simRingLocations = simRingLocations;
	}
}
