// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api): a wrapped Minecraft ServerLevel.
package de.maxhenkel.voicechat.api;

public interface ServerLevel {
}
