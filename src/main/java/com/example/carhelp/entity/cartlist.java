/*
 * Car model entry whose toString returns the name, so an adapter lists it by name while the id
 * stays at hand.
 */
package com.example.carhelp.entity;

// 车型: 下拉框显示名称
public class cartlist {
	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
