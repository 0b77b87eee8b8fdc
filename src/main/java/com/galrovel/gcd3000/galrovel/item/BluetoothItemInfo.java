/*
 * Holds a Bluetooth device's display name and MAC address as a mutable pair of strings; the
 * constructor sets both through the public setters, so any rule added to a setter also applies
 * when an instance is created.
 */
package com.galrovel.gcd3000.galrovel.item;

public class BluetoothItemInfo {
	private String bluetooth_item_name;
	private String bluetooth_item_mac;

	public BluetoothItemInfo(String name, String mac) {
		setBluetooth_item_name(name);
		setBluetooth_item_mac(mac);
	}

	public String getBluetooth_item_name() {
		return bluetooth_item_name;
	}

	public void setBluetooth_item_name(String bluetooth_item_name) {
		this.bluetooth_item_name = bluetooth_item_name;
	}

	public String getBluetooth_item_mac() {
		return bluetooth_item_mac;
	}

	public void setBluetooth_item_mac(String bluetooth_item_mac) {
		this.bluetooth_item_mac = bluetooth_item_mac;
	}
}
