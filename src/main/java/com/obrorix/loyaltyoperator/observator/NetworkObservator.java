/*
 * Observable that stores each notifyObservers(data) as the Boolean connection state and marks
 * itself changed first, so every notification reaches the observers.
 */
package com.obrorix.loyaltyoperator.observator;

import java.util.Observable;

public class NetworkObservator extends Observable {

	private Boolean connected;
	
	public void setIsConnected(Boolean connected){
		this.connected = connected;
		this.setChanged();
	}
	
	public Boolean isConnected(){
		return connected;
	}

	@Override
	public void notifyObservers(Object data) {
		setIsConnected((Boolean)data);
		super.notifyObservers(data);
	}
	
}
