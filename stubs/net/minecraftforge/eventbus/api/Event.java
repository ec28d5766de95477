// Stand-in for Forge 1.20.1 (host): base of bus events.
package net.minecraftforge.eventbus.api;

public class Event {
}
