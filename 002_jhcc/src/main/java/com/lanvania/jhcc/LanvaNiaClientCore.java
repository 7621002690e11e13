/*
 * Fabric entry point that exposes the mod ID and a logger named after it; its initialization does
 * nothing.
 */
package com.lanvania.jhcc;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanvaNiaClientCore implements ModInitializer {

	public static final String MOD_ID = "lanvania-client-core";

	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);


	@Override
	public void onInitialize(){

	}
}
