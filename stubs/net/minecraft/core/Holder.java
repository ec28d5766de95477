// Stand-in for Minecraft 1.20.1 (host): a registry value with its tags.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public interface Holder<T> {
    boolean m_203656_(TagKey<T> tag);

    /** The stand-in world's values carry no tags. */
    class Reference<T> implements Holder<T> {
        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return false;
        }
    }
}
