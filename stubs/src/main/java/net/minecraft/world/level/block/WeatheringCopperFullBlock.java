// Stand-in for Minecraft: a full copper block at one weathering stage.
package net.minecraft.world.level.block;

public class WeatheringCopperFullBlock extends Block implements WeatheringCopper {
    private final WeatherState age;

    public WeatheringCopperFullBlock(WeatherState age, Properties properties) {
        super(properties);
        this.age = age;
    }

    @Override public WeatherState getAge() { return age; }
}
