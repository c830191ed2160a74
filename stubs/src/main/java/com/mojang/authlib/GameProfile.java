// Stand-in for Mojang authlib: com.mojang.authlib.GameProfile.
package com.mojang.authlib;

public class GameProfile {
}
