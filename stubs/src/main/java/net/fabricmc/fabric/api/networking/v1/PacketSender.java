// Stand-in for Fabric API's PacketSender: handed to JOIN listeners; the stand-in server sends no packets.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
