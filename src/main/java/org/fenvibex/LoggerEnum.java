/*
 * Logger category names; each entry's toString text selects a log4j logger.
 */
package org.fenvibex;

public enum LoggerEnum {
	common,
	DEBUG,
	face,
}
