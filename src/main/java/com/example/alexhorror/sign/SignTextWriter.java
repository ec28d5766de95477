/*
 * Each public helper turns strings and RGB colours into one or more components and passes them to
 * writeAndSync. That keeps the four-line limit, the glow flag and the block update in one place.
 * Only setPlainLinesWithGlowAndSync passes true for glowing; every other helper passes false.
 * Components beyond the fourth are ignored.
 */
package com.example.alexhorror.sign;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Writes a sign's front text from the first line down, blanks the lines left over, and sends the
 * block to clients.
 */
public final class SignTextWriter {
   private static final int SIGN_LINES = 4;
   private static final int UPDATE_CLIENTS_FLAGS = 3;

   private SignTextWriter() {
   }

   public static void setColoredSingleLineAndSync(ServerLevel level, BlockPos pos, BlockState state, SignBlockEntity sign, String text, int rgb) {
      writeAndSync(level, pos, state, sign, false, colored(text, rgb));
   }

   public static void setTwoColorLineAndSync(ServerLevel level, BlockPos pos, BlockState state, SignBlockEntity sign, String first, int rgb1, String second, int rgb2) {
      writeAndSync(level, pos, state, sign, false, Component.m_237113_("").m_7220_(colored(first, rgb1)).m_7220_(colored(second, rgb2)));
   }

   public static void setLinesWithColoredTokenAndSync(ServerLevel level, BlockPos pos, BlockState state, SignBlockEntity sign, List<String> lines, String token, int rgb) {
      // One component per input line; lists longer than four are cut in writeAndSync.
      Component[] components = new Component[lines.size()];
      for (int i = 0; i < lines.size(); i++) {
         String line = lines.get(i);
         MutableComponent component = Component.m_237113_("");
         int start = 0;
         // Splits the line around each occurrence of token. For example, token "X" in "aXbX" gives
         // plain "a", coloured "X", plain "b", coloured "X", and no trailing piece.
         int hit = line.indexOf(token);
         while (hit >= 0) {
            // Skips an empty plain piece when the line starts with the token or two tokens touch.
            if (hit > start) {
               component.m_7220_(Component.m_237113_(line.substring(start, hit)));
            }

            component.m_7220_(colored(token, rgb));
            start = hit + token.length();
            hit = line.indexOf(token, start);
         }

         if (start < line.length()) {
            component.m_7220_(Component.m_237113_(line.substring(start)));
         }
         components[i] = component;
      }

      writeAndSync(level, pos, state, sign, false, components);
   }

   /** The rest is a sibling of the prefix, not its child, so it does not take the prefix colour. */
   public static void setColoredPrefixLineAndSync(ServerLevel level, BlockPos pos, BlockState state, SignBlockEntity sign, String prefix, int rgb, String rest) {
      writeAndSync(level, pos, state, sign, false, Component.m_237113_("").m_7220_(colored(prefix, rgb)).m_7220_(Component.m_237113_(rest)));
   }

   public static void setPlainLinesWithGlowAndSync(ServerLevel level, BlockPos pos, BlockState state, SignBlockEntity sign, List<String> lines) {
      writeAndSync(level, pos, state, sign, true, lines.stream().map(Component::m_237113_).toArray(Component[]::new));
   }

   public static void setLinesAndSync(ServerLevel level, BlockPos pos, BlockState state, SignBlockEntity sign, Component... lines) {
      writeAndSync(level, pos, state, sign, false, lines);
   }

   private static MutableComponent colored(String text, int rgb) {
      return Component.m_237113_(text).m_130938_(style -> style.m_178520_(rgb));
   }

   private static void writeAndSync(ServerLevel level, BlockPos pos, BlockState state, SignBlockEntity sign, boolean glowing, Component... lines) {
      SignText text = sign.m_277142_();
      for (int i = 0; i < SIGN_LINES; i++) {
         // Each step's result is reassigned to text. All four indexes are written so that lines
         // from the earlier text are cleared.
         text = text.m_276913_(i, i < lines.length ? lines[i] : Component.m_237113_(""));
      }

      sign.m_276956_(text.m_277132_(glowing), true);
      sign.m_6596_();
      // Runs last, after the new text has been stored on the sign.
      level.m_7260_(pos, state, state, UPDATE_CLIENTS_FLAGS);
   }
}
