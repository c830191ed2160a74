// Stand-in for Minecraft: net.minecraft.world.entity.player.Player.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected GameType gameMode = GameType.SURVIVAL;
    public final AbstractContainerMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int containerCounter;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public GameType gameMode() { return gameMode; }
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    /** Points needed to go from the current level to the next. */
    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    /**
     * Posts no NeoForge experience event and adds no score, unlike the game.
     */
    public void giveExperiencePoints(int points) {
        totalExperience = Math.max(0, totalExperience + points);
        experienceProgress += (float) points / getXpNeededForNextLevel();
        while (experienceProgress >= 1.0f) {
            experienceProgress = (experienceProgress - 1.0f) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
        // Losing a level adds a flat 1.0; the game rescales the leftover by the lower level's
        // need.
        while (experienceProgress < 0.0f && experienceLevel > 0) {
            experienceLevel--;
            experienceProgress += 1.0f;
        }
        if (experienceProgress < 0.0f) experienceProgress = 0.0f;
    }

    /** Abilities changed: the stand-in has no client to tell. */
    public void onUpdateAbilities() {}
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public boolean hasPermissions(int level) { return false; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    public String getScoreboardName() { return gameProfile.getName(); }
    /**
     * Fixed standing height; the game's follows pose, lower when crouching or swimming.
     */
    @Override public float getEyeHeight() { return 1.62f; }

    public void sendSystemMessage(Component message) {}
    public void displayClientMessage(Component message, boolean actionBar) {}

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> { }
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    /** A melee hit with the held item's attack damage. */
    public boolean attack(Entity target) {
        // Flat attack damage only; the game scales by cooldown and adds criticals, sweeping and
        // knockback.
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return false;
        swing(InteractionHand.MAIN_HAND);
        return target.hurt(damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    /** Drops the stack in front of the player as an item entity added to the level. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        // throwRandomly is ignored and the item gets no speed; the game throws it forward, or
        // randomly when asked.
        ItemEntity e = new ItemEntity(level(), getX(), getEyePosition().y - 0.3, getZ(), stack);
        e.setPickUpDelay(40);
        level().addFreshEntity(e);
        return e;
    }

    /** The pick-up animation of an item entity; the stand-in has nothing to animate. */
    public void take(ItemEntity entity, int count) {}

    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** The player's own menu over the inventory (hotbar and main slots, armor, offhand). */
    private static final class InventoryMenu extends AbstractContainerMenu {
        /**
         * No crafting slots, and slots follow inventory index, unlike the game's menu, which
         * starts with crafting and armor.
         */
        InventoryMenu(Inventory inv) {
            super(0);
            // Where the inventory screen shows each slot: hotbar at the bottom, the 27 others above it,
            // armour down the left, the offhand beside the player.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                int x = i < 9 ? 8 + i * 18 : i < 36 ? 8 + (i % 9) * 18 : i < 40 ? 8 : 77;
                int y = i < 9 ? 142 : i < 36 ? 84 + (i / 9 - 1) * 18 : i < 40 ? 8 + (39 - i) * 18 : 62;
                addSlot(new Slot(inv, i, x, y));
            }
        }

        @Override public boolean stillValid(Player player) { return true; }
        /**
         * Shift-click moves nothing here; the game's menu moves the stack between sections.
         */
        @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    }
}
