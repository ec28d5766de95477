/*
 * Runs ListeningTicketPolicy's static functions against three plain maps keyed by player id: open
 * tickets, intent windows and pending voice clips. open wraps applyOpenTicket with the fixed clock
 * NOW, threshold 0.58 and a Random that never jitters, so window times can be compared exactly.
 * The tests cover when a candidate replaces a held ticket, how the intent delay is chosen, how
 * expiry and pruning treat tickets, windows and pending clips, the callback cooldown and TTL
 * range, and how the dynamic threshold moves and is clamped.
 */
package com.example.alexhorror.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ListeningTicketPolicyTest {
   /**
    * Fixed clock in ms; every time in these tests is relative to it.
    */
   private static final long NOW = 1_000_000L;
   private static final UUID PLAYER = UUID.randomUUID();
   /**
    * Only nextDouble is fixed at 0.0, so any jitter drawn through it adds nothing and readiness
    * times are exact.
    */
   private static final Random NO_JITTER = new Random() {
      @Override
      public double nextDouble() {
         return 0.0;
      }
   };
   /**
    * These maps are new for each test, as JUnit creates a fresh test instance per test method by
    * default.
    */
   private final Map<UUID, SignController.ListeningTicket> tickets = new HashMap<>();
   private final Map<UUID, SignController.ListeningIntentWindow> windows = new HashMap<>();
   private final Map<UUID, UUID> pending = new HashMap<>();

   /**
    * Builds a ticket created 1000 ms before NOW, with fixed text and the given score and expiry;
    * the first and last fields are null.
    */
   private static SignController.ListeningTicket ticket(double score, long expiresAtMs) {
      return new SignController.ListeningTicket(null, "where are you", NOW - 1000L, expiresAtMs, score, null);
   }

   /**
    * Applies the candidate for PLAYER at NOW with threshold 0.58 and NO_JITTER; caveOrNight and
    * novel pass straight through.
    */
   private ListeningTicketPolicy.OpenResult open(SignController.ListeningTicket candidate, boolean caveOrNight, boolean novel) {
      return ListeningTicketPolicy.applyOpenTicket(tickets, windows, PLAYER, candidate, NOW, true, false, caveOrNight, novel, 0.58, NO_JITTER);
   }

   @Test
   void candidateReplacesAnAbsentExpiredOrWeakerTicketOnly() {
      SignController.ListeningTicket first = ticket(0.7, NOW + 40000L);
      // With no ticket yet, the candidate is stored and its new window is recorded.
      ListeningTicketPolicy.OpenResult absent = open(first, false, true);
      assertTrue(absent.replaced);
      assertSame(first, tickets.get(PLAYER));
      assertSame(absent.window, windows.get(PLAYER));

      // 0.65 is below the held 0.7, so nothing changes and no window is made.
      ListeningTicketPolicy.OpenResult stronger = open(ticket(0.65, NOW + 40000L), false, true);
      assertFalse(stronger.replaced);
      assertNull(stronger.window);
      assertSame(first, tickets.get(PLAYER));
      assertSame(absent.window, windows.get(PLAYER));

      SignController.ListeningTicket better = ticket(0.9, NOW + 40000L);
      assertTrue(open(better, false, true).replaced);
      assertSame(better, tickets.get(PLAYER));

      // A ticket whose expiry equals NOW counts as expired, so even a 0.6 candidate replaces a
      // 0.95 one.
      tickets.put(PLAYER, ticket(0.95, NOW));
      SignController.ListeningTicket afterExpiry = ticket(0.6, NOW + 40000L);
      assertTrue(open(afterExpiry, false, true).replaced);
      assertSame(afterExpiry, tickets.get(PLAYER));
   }

   @Test
   void intentDelayShrinksWithMarginAndCaveNightAndGrowsForRepeatedText() {
      // Tickets are cleared between opens, or the weaker later candidates would not replace the
      // 0.9 one; windows are simply overwritten each time.
      SignController.ListeningIntentWindow strong = open(ticket(0.9, NOW + 40000L), false, true).window;
      tickets.clear();
      SignController.ListeningIntentWindow borderline = open(ticket(0.6, NOW + 40000L), false, true).window;
      tickets.clear();
      SignController.ListeningIntentWindow borderlineNight = open(ticket(0.6, NOW + 40000L), true, true).window;
      tickets.clear();
      SignController.ListeningIntentWindow repeated = open(ticket(0.6, NOW + 40000L), false, false).window;
      assertEquals("strong", strong.band);
      assertEquals("borderline", borderline.band);
      // A score of 0.9 falls in the "strong" band and is ready at once. A score of 0.6 against
      // 0.58 is "borderline" and waits; cave or night shortens that wait and repeated text
      // lengthens it.
      assertEquals(NOW, strong.readyAtMs);
      assertTrue(strong.readyAtMs < borderline.readyAtMs);
      assertTrue(borderlineNight.readyAtMs < borderline.readyAtMs);
      assertTrue(repeated.readyAtMs > borderline.readyAtMs);
      assertTrue(repeated.reason.contains("repeat_topic"), repeated.reason);
      assertEquals(0.58, repeated.thresholdUsed);
      // 35000 ms is the shortest ticket TTL checked below, so even the delayed window opens before
      // any such ticket could end.
      assertTrue(repeated.readyAtMs < NOW + 35000L, "ready before the shortest ticket ends");
   }

   @Test
   void expiryDropsTicketAndWindowButKeepsPendingClipsAndCooldownRuns() {
      UUID clip = UUID.randomUUID();
      // This ticket expires at NOW+10: it is active at NOW+9 and gone at NOW+10. The failed lookup
      // also removes the ticket and its window, while the pending clip stays.
      open(ticket(0.7, NOW + 10L), false, true);
      ListeningTicketPolicy.markPendingVoiceClip(pending, PLAYER, clip);
      assertNotNull(ListeningTicketPolicy.getActiveTicket(tickets, windows, pending, PLAYER, NOW + 9L));
      assertNull(ListeningTicketPolicy.getActiveTicket(tickets, windows, pending, PLAYER, NOW + 10L));
      assertTrue(tickets.isEmpty() && windows.isEmpty());
      assertTrue(ListeningTicketPolicy.isPendingVoiceClip(pending, PLAYER, clip));

      UUID other = UUID.randomUUID();
      // By NOW+20 PLAYER's ticket has expired, and the second window has no ticket at all. Pruning
      // drops both windows and that ticket, keeps other's ticket, and leaves the pending clip.
      tickets.put(PLAYER, ticket(0.7, NOW + 10L));
      tickets.put(other, ticket(0.7, NOW + 50000L));
      windows.put(PLAYER, new SignController.ListeningIntentWindow(NOW, NOW + 1L, "clear", "r", 0.7, 0.58));
      windows.put(UUID.randomUUID(), new SignController.ListeningIntentWindow(NOW, NOW + 1L, "clear", "orphan", 0.7, 0.58));
      ListeningTicketPolicy.pruneExpiredTickets(tickets, windows, pending, NOW + 20L);
      assertEquals(Set.of(other), tickets.keySet());
      assertTrue(windows.isEmpty());
      assertTrue(ListeningTicketPolicy.isPendingVoiceClip(pending, PLAYER, clip));

      // Clearing with a clip id that does not match leaves the pending clip in place.
      ListeningTicketPolicy.clearPendingVoiceClip(pending, PLAYER, UUID.randomUUID());
      assertTrue(ListeningTicketPolicy.isPendingVoiceClip(pending, PLAYER, clip));

      Map<UUID, Long> lastCallback = new HashMap<>();
      tickets.put(PLAYER, ticket(0.7, NOW + 50000L));
      // A successful use clears the ticket but keeps the pending clip unless the last flag is
      // true. It also records PLAYER's callback time in lastCallback, which is read below.
      ListeningTicketPolicy.clearAfterSuccessfulUse(tickets, windows, pending, lastCallback, PLAYER, NOW, false);
      assertNull(tickets.get(PLAYER));
      assertTrue(ListeningTicketPolicy.isPendingVoiceClip(pending, PLAYER, clip));
      ListeningTicketPolicy.clearAfterSuccessfulUse(tickets, windows, pending, lastCallback, PLAYER, NOW, true);
      assertFalse(ListeningTicketPolicy.isPendingVoiceClip(pending, PLAYER, clip));

      // With no earlier callback the cooldown is ready; otherwise it is ready once 120000 ms have
      // passed. With the callback at NOW, NOW+119999 is too early and NOW+120000 is ready.
      assertTrue(ListeningTicketPolicy.isCooldownReady(null, NOW, 120000L));
      assertFalse(ListeningTicketPolicy.isCooldownReady(lastCallback.get(PLAYER), NOW + 119999L, 120000L));
      assertTrue(ListeningTicketPolicy.isCooldownReady(lastCallback.get(PLAYER), NOW + 120000L, 120000L));

      // A seeded Random makes the 200 draws repeatable; each TTL must lie in the closed range
      // 35000 to 75000 ms.
      Random random = new Random(7L);
      for (int i = 0; i < 200; i++) {
         long ttl = ListeningTicketPolicy.computeTicketTtlMs(35000L, 75000L, random);
         assertTrue(ttl >= 35000L && ttl <= 75000L, "ttl " + ttl);
      }
   }

   @Test
   void dynamicThresholdMovesWithContextInsideAClampedBand() {
      // With every context flag off, no recent times and no backlog, the 0.58 base comes back
      // unchanged.
      double chat = ListeningTicketPolicy.computeDynamicThreshold(0.58, false, false, NOW, 0L, false, 0, 0L);
      assertEquals(0.58, chat, 1e-9);
      // Cave or night lowers the threshold, and the third flag lowers it further.
      double caveOrNight = ListeningTicketPolicy.computeDynamicThreshold(0.58, true, false, NOW, 0L, false, 0, 0L);
      double caveNightForest = ListeningTicketPolicy.computeDynamicThreshold(0.58, true, true, NOW, 0L, false, 0, 0L);
      assertTrue(caveNightForest < caveOrNight && caveOrNight < chat);

      // A fifth argument 130000 ms before NOW raises the threshold; one an hour old no longer
      // does, and 0 does not.
      assertTrue(ListeningTicketPolicy.computeDynamicThreshold(0.58, false, false, NOW, NOW - 130000L, false, 0, 0L) > chat);
      assertEquals(chat, ListeningTicketPolicy.computeDynamicThreshold(0.58, false, false, NOW, NOW - 3600000L, false, 0, 0L), 1e-9);
      // Long.MAX_VALUE is "no recent chat", not stale chat.
      assertEquals(chat, ListeningTicketPolicy.computeDynamicThreshold(0.58, false, false, NOW, 0L, false, 0, Long.MAX_VALUE), 1e-9);
      // An eighth argument of 600000 raises it, while 0 and Long.MAX_VALUE leave it at the base.
      assertTrue(ListeningTicketPolicy.computeDynamicThreshold(0.58, false, false, NOW, 0L, false, 0, 600000L) > chat);

      // For voice, a backlog of 1 leaves the 0.62 base as it is. A backlog of 3 raises it, and 40
      // raises it further, but never by more than 0.06.
      double voice = ListeningTicketPolicy.computeDynamicThreshold(0.62, false, false, NOW, 0L, true, 1, 0L);
      double backlog = ListeningTicketPolicy.computeDynamicThreshold(0.62, false, false, NOW, 0L, true, 3, 0L);
      double bigBacklog = ListeningTicketPolicy.computeDynamicThreshold(0.62, false, false, NOW, 0L, true, 40, 0L);
      assertEquals(0.62, voice, 1e-9);
      assertTrue(backlog > voice && bigBacklog > backlog);
      assertTrue(bigBacklog - voice <= 0.0600001);

      // Results are clamped to the range 0.45 to 0.8: a 0.3 base lowered by cave or night and the
      // third flag comes out at 0.45, and a 0.95 base with raising inputs comes out at 0.8.
      assertEquals(0.45, ListeningTicketPolicy.computeDynamicThreshold(0.3, true, true, NOW, 0L, false, 0, 0L), 1e-9);
      assertEquals(0.8, ListeningTicketPolicy.computeDynamicThreshold(0.95, false, false, NOW, NOW - 1000L, true, 9, 0L), 1e-9);
   }
}
