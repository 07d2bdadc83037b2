// Stand-in for the Android fork's org.pelbelix.device.LocationManager (a type of the fork's
// device API, not in MicroEmulator 2.0.4). It is used only as a type, so it declares no members.
package org.pelbelix.device;

public interface LocationManager {
}
