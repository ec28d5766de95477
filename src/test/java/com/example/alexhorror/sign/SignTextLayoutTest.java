package com.example.alexhorror.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class SignTextLayoutTest {
   @Test
   void wrapsWordsSplitsOverLongOnesAndCutsPastTheLastLine() {
      assertEquals(List.of("Something moved", "behind you"), SignTextLayout.wrapLines("Something moved behind you", 15, 4));
      assertEquals(List.of("Steve died here"), SignTextLayout.wrapLines("  Steve   died here ", 15, 4));
      assertEquals(List.of("Aaaaaaaaaaaaaaa", "aaaaaa died", "here"), SignTextLayout.wrapLines("Aaaaaaaaaaaaaaaaaaaaa died here", 15, 4));
      assertEquals(
         List.of("one two three", "four five six", "seven eight", "nine ten eleven"),
         SignTextLayout.wrapLines("one two three four five six seven eight nine ten eleven twelve thirteen", 15, 4)
      );
      assertEquals(List.of(), SignTextLayout.wrapLines(" ", 15, 4));
   }
}
