package org.cocos2dx.lib;

import standin.Calls;

/**
 * Stand-in for the cocos2d-x Lua-Java bridge (part of the engine, not rebuilt): there is no Lua
 * here, so each call to a Lua function and each release is printed and kept.
 */
public class Cocos2dxLuaJavaBridge {
	public static void callLuaFunctionWithString(int luaFunctionId, String value) {
		Calls.record("Lua.call", luaFunctionId, value);
	}

	public static void releaseLuaFunction(int luaFunctionId) {
		Calls.record("Lua.release", luaFunctionId);
	}
}
