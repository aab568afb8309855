/*
 * A settings screen for one ValvoLinBlockEntity. The constructor copies every setting into the
 * screen's own fields, and init lays out one vertical column of widgets. Each widget callback
 * changes one field and then calls sendSettings, which sends all fields together in one
 * UpdateValvoLinPacket; the screen never writes to the block entity itself. The inner slider and
 * field classes clamp input to their range and call back only when the accepted value changes. The
 * texture dropdown's open state lives on the screen, and toggling it calls rebuildWidgets, which
 * rebuilds every widget from the fields and moves the rows below it.
 */
package dev.valvolin.client;

import dev.valvolin.ValvoLinBlockEntity;
import dev.valvolin.network.ValvoLinNetwork;
import dev.valvolin.network.UpdateValvoLinPacket;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ValvoLinScreen extends Screen {
    /**
     * init and render both centre the panel from these sizes. Widgets are inset 16 pixels on each
     * side, so every row is 286 - 32 = 254 pixels wide.
     */
    private static final int PANEL_WIDTH = 286;
    private static final int PANEL_HEIGHT = 540;
    /**
     * The array order is the order of the dropdown options. Its length also sets how far the rows
     * below an open dropdown move: 7 options * 22 = 154 pixels.
     */
    private static final ValvoLinBlockEntity.TextureMode[] TEXTURE_MODES = {
        ValvoLinBlockEntity.TextureMode.OFF,
        ValvoLinBlockEntity.TextureMode.PER_BLOCK,
        ValvoLinBlockEntity.TextureMode.TILED,
        ValvoLinBlockEntity.TextureMode.STRETCHED,
        ValvoLinBlockEntity.TextureMode.TOP_LAYER,
        ValvoLinBlockEntity.TextureMode.TOP_LAYER_TEXTURED,
        ValvoLinBlockEntity.TextureMode.SUN_TOUCHED
    };
    /**
     * Read only in the constructor for the starting values and in sendSettings for its position.
     */
    private final ValvoLinBlockEntity blockEntity;
    /**
     * These fields hold the pending settings. Since every send carries all of them, each packet
     * has the latest value of every control, not only the one that changed.
     */
    private int opacityPercent;
    private int scanSize;
    private int scanHeight;
    private int displaySize;
    private int updatesPerSecond;
    private float offsetX;
    private float offsetY;
    private float offsetZ;
    private ValvoLinBlockEntity.OffsetMode offsetMode;
    private ValvoLinBlockEntity.RenderMode renderMode;
    private ValvoLinBlockEntity.TextureMode textureMode;
    /**
     * Not taken from the block entity, so the dropdown is closed each time the screen opens. Being
     * a screen field, it survives rebuildWidgets.
     */
    private boolean textureDropdownOpen;
    private boolean uprightLock;
    private ValvoLinBlockEntity.RotationMode rotationMode;
    private ValvoLinBlockEntity.PowerMode powerMode;

    /**
     * Takes a one-time snapshot: later changes on the block entity do not reach an open screen.
     */
    public ValvoLinScreen(ValvoLinBlockEntity blockEntity) {
        super(Component.translatable("gui.valvolin.title"));
        this.blockEntity = blockEntity;
        this.opacityPercent = blockEntity.opacityPercent();
        this.scanSize = blockEntity.scanSize();
        this.scanHeight = blockEntity.scanHeight();
        this.displaySize = blockEntity.displaySize();
        this.updatesPerSecond = blockEntity.updatesPerSecond();
        this.offsetX = blockEntity.offsetX();
        this.offsetY = blockEntity.offsetY();
        this.offsetZ = blockEntity.offsetZ();
        this.offsetMode = blockEntity.offsetMode();
        this.renderMode = blockEntity.renderMode();
        this.textureMode = blockEntity.textureMode();
        this.uprightLock = blockEntity.uprightLock();
        this.rotationMode = blockEntity.rotationMode();
        this.powerMode = blockEntity.powerMode();
    }

    @Override
    protected void init() {
        int left = (this.width - PANEL_WIDTH) / 2;
        // If the window is less than 540 scaled pixels high, top goes negative and the first rows
        // are placed above the visible area.
        int top = (this.height - PANEL_HEIGHT) / 2;
        // y is a running cursor. Most rows are 32 pixels apart. The gaps above the three integer
        // fields are 34, because each text field draws its label 10 pixels above its box, inside
        // that gap.
        int y = top + 30;
        // Opacity runs from 10 to 100 and uses the default formatter, so it shows a bare number.
        this.addRenderableWidget(new IntSlider(
            left + 16,
            y,
            PANEL_WIDTH - 32,
            20,
            Component.translatable("gui.valvolin.opacity"),
            10,
            100,
            this.opacityPercent,
            value -> {
                this.opacityPercent = value;
                this.sendSettings();
            }
        ));
        y += 32;
        // Only BLOCK and NORTH can be chosen here. The label function gives the north key to
        // anything that is not BLOCK.
        this.addRenderableWidget(CycleButton.builder((ValvoLinBlockEntity.RotationMode value) -> Component.translatable(
                value == ValvoLinBlockEntity.RotationMode.BLOCK ? "gui.valvolin.rotation_block" : "gui.valvolin.rotation_north"
            ))
            .withValues(ValvoLinBlockEntity.RotationMode.BLOCK, ValvoLinBlockEntity.RotationMode.NORTH)
            .withInitialValue(this.rotationMode)
            .create(left + 16, y, PANEL_WIDTH - 32, 20, Component.translatable("gui.valvolin.rotation"), (button, value) -> {
                this.rotationMode = value;
                this.sendSettings();
            }));
        y += 34;
        // The formatter shows the square size, so 16 appears as "16x16".
        this.addRenderableWidget(new IntField(
            left + 16,
            y,
            PANEL_WIDTH - 32,
            20,
            Component.translatable("gui.valvolin.scan_area"),
            1,
            1024,
            this.scanSize,
            value -> {
                this.scanSize = value;
                this.sendSettings();
            },
            value -> value + "x" + value
        ));
        y += 34;
        // Range 0 to 1024, where 0 stands for the automatic height and appears as an empty box.
        this.addRenderableWidget(new OptionalIntField(
            left + 16,
            y,
            PANEL_WIDTH - 32,
            20,
            Component.translatable("gui.valvolin.scan_height"),
            0,
            1024,
            this.scanHeight,
            value -> {
                this.scanHeight = value;
                this.sendSettings();
            }
        ));
        y += 34;
        this.addRenderableWidget(new IntField(
            left + 16,
            y,
            PANEL_WIDTH - 32,
            20,
            Component.translatable("gui.valvolin.display_size"),
            1,
            1024,
            this.displaySize,
            value -> {
                this.displaySize = value;
                this.sendSettings();
            },
            value -> value + "x" + value
        ));
        y += 32;
        // 1 to 10 updates per second, shown as a plain number.
        this.addRenderableWidget(new IntSlider(
            left + 16,
            y,
            PANEL_WIDTH - 32,
            20,
            Component.translatable("gui.valvolin.update_rate"),
            1,
            10,
            this.updatesPerSecond,
            value -> {
                this.updatesPerSecond = value;
                this.sendSettings();
            },
            value -> String.valueOf(value)
        ));
        y += 32;
        this.addTextureDropdown(left + 16, y, PANEL_WIDTH - 32);
        // The dropdown takes one 32-pixel row when closed. When open it also covers its option
        // buttons: 32 + 7 * 22 = 186 pixels.
        y += this.textureDropdownOpen ? 32 + TEXTURE_MODES.length * 22 : 32;
        this.addRenderableWidget(CycleButton.onOffBuilder()
            .withInitialValue(this.uprightLock)
            .create(left + 16, y, PANEL_WIDTH - 32, 20, Component.translatable("gui.valvolin.upright_lock"), (button, value) -> {
                this.uprightLock = value;
                this.sendSettings();
            }));
        y += 32;
        this.addRenderableWidget(CycleButton.builder((ValvoLinBlockEntity.PowerMode value) -> Component.translatable(
                value == ValvoLinBlockEntity.PowerMode.POWERED ? "gui.valvolin.power_powered" : "gui.valvolin.power_unpowered"
            ))
            .withValues(ValvoLinBlockEntity.PowerMode.POWERED, ValvoLinBlockEntity.PowerMode.UNPOWERED)
            .withInitialValue(this.powerMode)
            .create(left + 16, y, PANEL_WIDTH - 32, 20, Component.translatable("gui.valvolin.power_mode"), (button, value) -> {
                this.powerMode = value;
                this.sendSettings();
            }));
        y += 32;
        this.addRenderableWidget(CycleButton.builder((ValvoLinBlockEntity.RenderMode value) -> Component.translatable(
                value == ValvoLinBlockEntity.RenderMode.GRID ? "gui.valvolin.render_grid" : "gui.valvolin.render_free"
            ))
            .withValues(ValvoLinBlockEntity.RenderMode.GRID, ValvoLinBlockEntity.RenderMode.FREE)
            .withInitialValue(this.renderMode)
            .create(left + 16, y, PANEL_WIDTH - 32, 20, Component.translatable("gui.valvolin.render_mode"), (button, value) -> {
                this.renderMode = value;
                this.sendSettings();
            }));
        y += 32;
        this.addRenderableWidget(CycleButton.builder((ValvoLinBlockEntity.OffsetMode value) -> Component.translatable(
                value == ValvoLinBlockEntity.OffsetMode.BLOCK ? "gui.valvolin.offset_block" : "gui.valvolin.offset_world"
            ))
            .withValues(ValvoLinBlockEntity.OffsetMode.BLOCK, ValvoLinBlockEntity.OffsetMode.WORLD)
            .withInitialValue(this.offsetMode)
            .create(left + 16, y, PANEL_WIDTH - 32, 20, Component.translatable("gui.valvolin.offset_mode"), (button, value) -> {
                this.offsetMode = value;
                this.sendSettings();
            }));
        y += 32;
        // The three offset fields take -64 to 64 with one decimal place.
        this.addRenderableWidget(new DecimalField(
            left + 16,
            y,
            PANEL_WIDTH - 32,
            20,
            Component.translatable("gui.valvolin.offset_x"),
            -64,
            64,
            this.offsetX,
            value -> {
                this.offsetX = value;
                this.sendSettings();
            }
        ));
        y += 32;
        this.addRenderableWidget(new DecimalField(
            left + 16,
            y,
            PANEL_WIDTH - 32,
            20,
            Component.translatable("gui.valvolin.offset_y"),
            -64,
            64,
            this.offsetY,
            value -> {
                this.offsetY = value;
                this.sendSettings();
            }
        ));
        y += 32;
        this.addRenderableWidget(new DecimalField(
            left + 16,
            y,
            PANEL_WIDTH - 32,
            20,
            Component.translatable("gui.valvolin.offset_z"),
            -64,
            64,
            this.offsetZ,
            value -> {
                this.offsetZ = value;
                this.sendSettings();
            }
        ));
    }

    /**
     * Builds the packet from all screen fields. Two arguments are constants, 10 and
     * SamplingFix.AUTO, so this screen always sends those two values whatever the block entity
     * held before.
     */
    private void sendSettings() {
        ValvoLinNetwork.sendToServer(new UpdateValvoLinPacket(
            this.blockEntity.getBlockPos(),
            this.opacityPercent,
            this.scanSize,
            this.scanHeight,
            this.displaySize,
            this.updatesPerSecond,
            10,
            this.offsetX,
            this.offsetY,
            this.offsetZ,
            this.offsetMode,
            this.renderMode,
            ValvoLinBlockEntity.SamplingFix.AUTO,
            this.textureMode,
            this.uprightLock,
            this.rotationMode,
            this.powerMode
        ));
    }

    /**
     * The header button flips textureDropdownOpen and calls rebuildWidgets, which clears all
     * widgets and runs init again. This is why settings must live in screen fields rather than in
     * the widgets: every widget is recreated from them.
     */
    private void addTextureDropdown(int x, int y, int width) {
        this.addRenderableWidget(Button.builder(this.textureDropdownLabel(), button -> {
            this.textureDropdownOpen = !this.textureDropdownOpen;
            this.rebuildWidgets();
        }).bounds(x, y, width, 20).build());

        if (!this.textureDropdownOpen) {
            return;
        }

        // Options start 22 pixels below the header, each 20 high with a 2-pixel gap.
        int optionY = y + 22;
        for (ValvoLinBlockEntity.TextureMode mode : TEXTURE_MODES) {
            // Choosing an option closes the list, sends the new mode, then rebuilds. The header
            // then shows the new mode and the rows below move back up.
            this.addRenderableWidget(Button.builder(textureModeLabel(mode), button -> {
                this.textureMode = mode;
                this.textureDropdownOpen = false;
                this.sendSettings();
                this.rebuildWidgets();
            }).bounds(x, optionY, width, 20).build());
            optionY += 22;
        }
    }

    private Component textureDropdownLabel() {
        // Both parts are resolved to plain strings and joined into one literal, giving "label:
        // mode".
        return Component.literal(Component.translatable("gui.valvolin.texture_render").getString() + ": " + textureModeLabel(this.textureMode).getString());
    }

    /**
     * The switch expression has no default branch, so adding a TextureMode constant without a case
     * here fails to compile.
     */
    private static Component textureModeLabel(ValvoLinBlockEntity.TextureMode mode) {
        return Component.translatable(switch (mode) {
            case OFF -> "gui.valvolin.texture_off";
            case PER_BLOCK -> "gui.valvolin.texture_per_block";
            case TILED -> "gui.valvolin.texture_tiled";
            case STRETCHED -> "gui.valvolin.texture_stretched";
            case TOP_LAYER -> "gui.valvolin.texture_top_layer";
            case TOP_LAYER_TEXTURED -> "gui.valvolin.texture_top_layer_textured";
            case SUN_TOUCHED -> "gui.valvolin.texture_sun_touched";
        });
    }

    /**
     * Pins value into min to max, for example clamp(2000, 1, 1024) = 1024 and clamp(0, 1, 1024) =
     * 1.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order matters: the dimmed world first, then the panel fill, its one-pixel edges
        // and the title, and finally super.render draws the widgets on top.
        this.renderTransparentBackground(graphics);
        int left = (this.width - PANEL_WIDTH) / 2;
        int top = (this.height - PANEL_HEIGHT) / 2;
        graphics.fill(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xD0C6C6C6);
        // Light lines on the top and left edges and dark lines on the right and bottom give the
        // panel a raised border.
        graphics.fill(left, top, left + PANEL_WIDTH, top + 1, 0xFFEEEEEE);
        graphics.fill(left, top, left + 1, top + PANEL_HEIGHT, 0xFFEEEEEE);
        graphics.fill(left + PANEL_WIDTH - 1, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xFF202020);
        graphics.fill(left, top + PANEL_HEIGHT - 1, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xFF202020);
        graphics.drawString(this.font, this.title, left + 12, top + 10, 0x404040, false);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Positive values get a leading plus sign: 2.5 gives "+2.5", 0 gives "0.0" and -3 gives
     * "-3.0".
     */
    private static String decimalLabel(float value) {
        return value > 0.0F ? String.format(Locale.ROOT, "+%.1f", value) : String.format(Locale.ROOT, "%.1f", value);
    }

    @FunctionalInterface
    private interface ValueConsumer {
        void accept(int value);
    }

    @FunctionalInterface
    private interface FloatConsumer {
        void accept(float value);
    }

    @FunctionalInterface
    private interface ValueFormatter {
        String format(int value);
    }

    /**
     * Maps the slider's 0 to 1 position onto an integer range. For opacity 55 in 10 to 100 the
     * start position is 45 / 90 = 0.5, and currentValue gives 10 + round(0.5 * 90) = 55.
     */
    private static final class IntSlider extends AbstractSliderButton {
        private final Component label;
        private final int min;
        private final int max;
        private final ValueConsumer consumer;
        private final ValueFormatter formatter;

        private IntSlider(
            int x,
            int y,
            int width,
            int height,
            Component label,
            int min,
            int max,
            int value,
            ValueConsumer consumer
        ) {
            this(x, y, width, height, label, min, max, value, consumer, String::valueOf);
        }

        private IntSlider(
            int x,
            int y,
            int width,
            int height,
            Component label,
            int min,
            int max,
            int value,
            ValueConsumer consumer,
            ValueFormatter formatter
        ) {
            super(x, y, width, height, Component.empty(), (double) (value - min) / (max - min));
            this.label = label;
            this.min = min;
            this.max = max;
            this.consumer = consumer;
            this.formatter = formatter;
            // The base constructor got an empty message, so the label with its value is set here.
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal(this.label.getString() + ": " + this.formatter.format(this.currentValue())));
        }

        @Override
        protected void applyValue() {
            // The slider base calls this when its position changes, and the rounded integer goes
            // to the screen callback.
            this.consumer.accept(this.currentValue());
        }

        private int currentValue() {
            return this.min + (int) Math.round(this.value * (this.max - this.min));
        }
    }

    /**
     * A text box for one integer setting. It remembers the last accepted value in lastValue and
     * calls the consumer only when a new clamped value differs from it.
     */
    private final class IntField extends EditBox {
        private final Component label;
        private final int min;
        private final int max;
        private final ValueConsumer consumer;
        private final ValueFormatter formatter;
        private int lastValue;

        private IntField(
            int x,
            int y,
            int width,
            int height,
            Component label,
            int min,
            int max,
            int value,
            ValueConsumer consumer,
            ValueFormatter formatter
        ) {
            super(ValvoLinScreen.this.font, x, y, width, height, Component.empty());
            this.label = label;
            this.min = min;
            this.max = max;
            this.consumer = consumer;
            this.formatter = formatter;
            // A start value outside the range is pulled in before it is shown, so the box and
            // lastValue agree.
            this.lastValue = clamp(value, min, max);
            // The empty string is allowed so the box can be cleared while editing. Only digits are
            // allowed, so negatives cannot be typed, and at most four of them, so every parse fits
            // in an int.
            this.setFilter(text -> text.matches("\\d{0,4}"));
            this.setValue(Integer.toString(this.lastValue));
            // The responder is set after the starting text. Filling the box therefore does not
            // fire applyText, and opening the screen sends no packet.
            this.setResponder(this::applyText);
            this.updateMessage();
        }

        @Override
        public void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
            this.defaultButtonNarrationText(narrationElementOutput);
        }

        private void applyText(String text) {
            // An empty box keeps lastValue and sends nothing. Deleting "64" one key at a time
            // still sends 6 first, because "6" is a valid entry on the way.
            if (text.isEmpty()) {
                this.updateMessage();
                return;
            }
            try {
                // Out-of-range entries are clamped before the comparison. Typing "2000" sends
                // 1024, and the box keeps "2000" while the label reads 1024x1024.
                int parsed = clamp(Integer.parseInt(text), this.min, this.max);
                if (parsed != this.lastValue) {
                    this.lastValue = parsed;
                    this.consumer.accept(parsed);
                }
            } catch (NumberFormatException ignored) {
            }
            this.updateMessage();
        }

        public Component getMessage() {
            // The label uses lastValue rather than the typed text, so it always shows the value
            // that was last sent.
            return Component.literal(this.label.getString() + ": " + this.formatter.format(this.lastValue));
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The label is drawn 10 pixels above the box, inside the larger row gap left in init.
            graphics.drawString(ValvoLinScreen.this.font, this.getMessage(), this.getX(), this.getY() - 10, 0x404040, false);
            super.renderWidget(graphics, mouseX, mouseY, partialTick);
        }

        private void updateMessage() {
            // The same label text is also set as the box's suggestion text, drawn after what has
            // been typed.
            this.setSuggestion(this.getMessage().getString());
        }
    }

    /**
     * Like IntField, except that an empty box means 0, shown as the automatic label. Clearing the
     * box therefore sends 0 right away instead of keeping the old value.
     */
    private final class OptionalIntField extends EditBox {
        private final Component label;
        private final int min;
        private final int max;
        private final ValueConsumer consumer;
        private int lastValue;

        private OptionalIntField(
            int x,
            int y,
            int width,
            int height,
            Component label,
            int min,
            int max,
            int value,
            ValueConsumer consumer
        ) {
            super(ValvoLinScreen.this.font, x, y, width, height, Component.empty());
            this.label = label;
            this.min = min;
            this.max = max;
            this.consumer = consumer;
            this.lastValue = clamp(value, min, max);
            this.setFilter(text -> text.matches("\\d{0,4}"));
            // A stored 0 starts as an empty box, matching how empty text is read back as 0.
            this.setValue(this.lastValue == 0 ? "" : Integer.toString(this.lastValue));
            this.setResponder(this::applyText);
            this.updateMessage();
        }

        @Override
        public void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
            this.defaultButtonNarrationText(narrationElementOutput);
        }

        private void applyText(String text) {
            // Empty text stays at 0, and typed digits are clamped, so "2000" becomes 1024.
            int parsed = 0;
            if (!text.isEmpty()) {
                try {
                    parsed = clamp(Integer.parseInt(text), this.min, this.max);
                } catch (NumberFormatException ignored) {
                    // Text that cannot be parsed keeps the previous value, so nothing is sent.
                    parsed = this.lastValue;
                }
            }
            if (parsed != this.lastValue) {
                this.lastValue = parsed;
                this.consumer.accept(parsed);
            }
            this.updateMessage();
        }

        public Component getMessage() {
            // 0 shows the automatic label, and any other value shows its number.
            String value = this.lastValue == 0 ? Component.translatable("gui.valvolin.scan_height_auto").getString() : Integer.toString(this.lastValue);
            return Component.literal(this.label.getString() + ": " + value);
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.drawString(ValvoLinScreen.this.font, this.getMessage(), this.getX(), this.getY() - 10, 0x404040, false);
            super.renderWidget(graphics, mouseX, mouseY, partialTick);
        }

        private void updateMessage() {
            this.setSuggestion(this.getMessage().getString());
        }
    }

    /**
     * A text box for one decimal offset. It is clamped like IntField, and the consumer runs only
     * when the value moves by more than 0.0001.
     */
    private final class DecimalField extends EditBox {
        private final Component label;
        private final float min;
        private final float max;
        private final FloatConsumer consumer;
        private float lastValue;

        private DecimalField(
            int x,
            int y,
            int width,
            int height,
            Component label,
            float min,
            float max,
            float value,
            FloatConsumer consumer
        ) {
            super(ValvoLinScreen.this.font, x, y, width, height, Component.empty());
            this.label = label;
            this.min = min;
            this.max = max;
            this.consumer = consumer;
            this.lastValue = clamp(value, min, max);
            // Allows an optional minus, up to two whole digits and at most one decimal digit.
            // Typing is limited to about -99.9 to 99.9, and clamping then limits it to the field
            // range.
            this.setFilter(text -> text.matches("-?\\d{0,2}(\\.\\d?)?"));
            // The box starts with one decimal place, for example 2 is shown as "2.0", while
            // lastValue keeps the clamped value itself.
            this.setValue(String.format(Locale.ROOT, "%.1f", this.lastValue));
            this.setResponder(this::applyText);
            this.updateMessage();
        }

        @Override
        public void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
            this.defaultButtonNarrationText(narrationElementOutput);
        }

        private void applyText(String text) {
            // Partial entries that Float.parseFloat would reject are skipped without sending.
            // Entries such as "5." or "-.5" parse as 5.0 and -0.5 and go through.
            if (text.isEmpty() || text.equals("-") || text.equals(".") || text.equals("-.")) {
                this.updateMessage();
                return;
            }
            try {
                float parsed = clamp(Float.parseFloat(text), this.min, this.max);
                // Comparing within a small tolerance means that retyping the same number, for
                // example "1.0" after "1", does not send again.
                if (Math.abs(parsed - this.lastValue) > 0.0001F) {
                    this.lastValue = parsed;
                    this.consumer.accept(parsed);
                }
            } catch (NumberFormatException ignored) {
            }
            this.updateMessage();
        }

        public Component getMessage() {
            return Component.literal(this.label.getString() + ": " + decimalLabel(this.lastValue));
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.drawString(ValvoLinScreen.this.font, this.getMessage(), this.getX(), this.getY() - 10, 0x404040, false);
            super.renderWidget(graphics, mouseX, mouseY, partialTick);
        }

        private void updateMessage() {
            this.setSuggestion(this.getMessage().getString());
        }
    }
}
