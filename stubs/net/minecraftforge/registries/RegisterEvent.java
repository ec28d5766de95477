// Stand-in for Forge 1.20.1 (host): mod-bus event on which deferred registers fill their registries.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
}
