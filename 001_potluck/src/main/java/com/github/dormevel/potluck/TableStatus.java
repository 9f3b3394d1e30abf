package com.github.dormevel.potluck;

/**
 * Lifecycle states of a table; each constant's comment gives its meaning.
 */
public enum TableStatus {
	New,// Step without calling.
	Running,// Step Running
	Hold,// Step Hold
	Dead,//Exception stopped
	Expire,//Token expire
	Void//Forced to stop by user
}
