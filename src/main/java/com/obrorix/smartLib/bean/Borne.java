package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Terminal (kiosk) registered on the server, looked up by idExternal and uuid
 * (BorneController.getBorne). The client reads none of its fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Borne extends ObrorixJson {

	private static final long serialVersionUID = 4521189633014765207L;

}
