/*
 * Static entry point for the DAOs. Each getter builds a new DAO from the given context and keeps
 * nothing, so two calls never share an instance, and the caller holds it for as long as it needs.
 */
package com.obrorix.smartLib.dao;

import android.content.Context;

/**
 * Gives a new DAO over the library's database for each call.
 */
public class DAOFactory {

	public static AddressDAO getAddressDAO(Context context) {
		return new AddressDAO(context);
	}

	public static DealsDAO getDealsDAO(Context context) {
		return new DealsDAO(context);
	}

	public static FidResaDAO getFidResaDAO(Context context) {
		return new FidResaDAO(context);
	}

	public static GroupsDAO getGroupsDAO(Context context) {
		return new GroupsDAO(context);
	}

	public static ItemDAO getItemDAO(Context context) {
		return new ItemDAO(context);
	}

	public static SentDAO getSentDAO(Context context) {
		return new SentDAO(context);
	}
}
