package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Fidelity program (server class com.obrorix.fidelity.FidProgram), looked up by subtype
 * (FidProgramController.getFidProgram); its rules are FidProgramRule. The client reads none of
 * its fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FidProgram extends ObrorixJson {

	private static final long serialVersionUID = -5712246998036117590L;

}
