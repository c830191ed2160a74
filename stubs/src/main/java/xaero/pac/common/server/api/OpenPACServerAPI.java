// Stand-in for Open Parties and Claims: xaero.pac.common.server.api.OpenPACServerAPI.
package xaero.pac.common.server.api;

public class OpenPACServerAPI {
}
