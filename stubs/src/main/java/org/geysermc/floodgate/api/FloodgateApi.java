// Floodgate API stand-in: a Bedrock player's UUID has its upper 64 bits zero.
package org.geysermc.floodgate.api;

import java.util.UUID;

public interface FloodgateApi {
    boolean isFloodgatePlayer(UUID uuid);

    static FloodgateApi getInstance() {
        return uuid -> uuid.getMostSignificantBits() == 0;
    }
}
