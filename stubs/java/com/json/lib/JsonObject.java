package com.json.lib;

/**
 * Stand-in for the JSON library's object type; the app only passes it on, so it has no members.
 */
public class JsonObject {
}
