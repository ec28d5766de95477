// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api): a position in a level.
package de.maxhenkel.voicechat.api;

public interface Position {
}
