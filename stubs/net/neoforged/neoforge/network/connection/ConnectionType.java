// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.connection.ConnectionType: which kind of peer a connection has.
package net.neoforged.neoforge.network.connection;

public enum ConnectionType {
    NEOFORGE,
    OTHER
}
