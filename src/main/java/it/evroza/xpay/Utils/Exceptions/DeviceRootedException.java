/*
 * A checked exception with no fields, used by the callback's onDeviceRooted path.
 */
package it.evroza.xpay.Utils.Exceptions;

public class DeviceRootedException extends Exception {
}
