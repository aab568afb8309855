/*
 * Client screen that edits ValvoLinEntityConfig: a forced-texture-mode dropdown, two global
 * toggles, a search box and a paged list of entity toggles grouped under namespace headers, plus
 * previous/next and done buttons. Search text, page, dropdown state and refocus state live in
 * fields, and any change to them calls rebuildWidgets, which clears the widgets and runs init
 * again, so init rebuilds the whole layout from those fields each time. Toggle buttons write
 * straight to the config, which saves on every click, and then refresh their own label from the
 * stored value. Closing goes back to the parent screen.
 */
package dev.valvolin.client.config;

import dev.valvolin.ValvoLinBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class ValvoLinEntityConfigScreen extends Screen {
    /**
     * Shared step for dropdown options and list rows; rowsPerPage and the dropdown offset in init
     * both depend on it.
     */
    private static final int ROW_HEIGHT = 22;
    /**
     * Sets the order of the dropdown options below the per-hologram entry.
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
    private final Screen parent;
    private final List<Row> rows = new ArrayList<>();
    /**
     * Search, page and dropdown state are fields so they survive each rebuildWidgets call.
     */
    private String search = "";
    private int page;
    private boolean refocusSearch;
    private boolean forcedTextureDropdownOpen;

    public ValvoLinEntityConfigScreen(final Screen parent) {
        super(Component.translatable("config.valvolin.entities.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Also picks up entity types registered since the last load before the rows are built.
        ValvoLinEntityConfig.ensureLoaded();
        this.rebuildRows();
        // Width is capped at 360 with at least 20 px margin each side, e.g. a 300 px window gives
        // listWidth 260 and left 20.
        final int listWidth = Math.min(360, this.width - 40);
        final int left = (this.width - listWidth) / 2;
        int y = 34;
        this.addForcedTextureDropdown(left, y, listWidth);
        // An open dropdown adds one option per mode plus the per-hologram option, 8 × 22 = 176 px,
        // on top of the 24 px header button.
        y += this.forcedTextureDropdownOpen ? (24 + (TEXTURE_MODES.length + 1) * ROW_HEIGHT) : 24;
        this.addRenderableWidget(Button.builder(this.globalLabel(Component.translatable("config.valvolin.disable_holograms"), ValvoLinEntityConfig.disableHolograms()), button -> {
            // Reads the current value from the config, not from the label, so a click always flips
            // the stored state.
            final boolean next = !ValvoLinEntityConfig.disableHolograms();
            ValvoLinEntityConfig.setDisableHolograms(next);
            button.setMessage(this.globalLabel(Component.translatable("config.valvolin.disable_holograms"), next));
        }).bounds(left, y, listWidth, 20).build());
        y += 24;
        this.addRenderableWidget(Button.builder(this.globalLabel(Component.translatable("config.valvolin.fps_safety"), ValvoLinEntityConfig.fpsSafety()), button -> {
            final boolean next = !ValvoLinEntityConfig.fpsSafety();
            ValvoLinEntityConfig.setFpsSafety(next);
            button.setMessage(this.globalLabel(Component.translatable("config.valvolin.fps_safety"), next));
        }).bounds(left, y, listWidth, 20).build());
        y += 30;
        final EditBox searchBox = new EditBox(this.font, left, y, listWidth, 20, Component.literal("Search"));
        searchBox.setValue(this.search);
        searchBox.setSuggestion("Search entities...");
        // Each keystroke goes back to the first page and rebuilds the whole screen.
        searchBox.setResponder(value -> {
            this.search = value;
            this.page = 0;
            this.refocusSearch = true;
            this.rebuildWidgets();
        });
        this.addRenderableWidget(searchBox);
        // Rebuilding the widgets drops focus, so restore it after a search edit
        if (this.refocusSearch) {
            this.setFocused(searchBox);
            searchBox.setFocused(true);
            searchBox.setCursorPosition(this.search.length());
            this.refocusSearch = false;
        }

        final int rowsPerPage = this.rowsPerPage();
        final int maxPage = this.maxPage(rowsPerPage);
        // Clamps the page when a search or dropdown change shrinks the page count.
        this.page = Math.max(0, Math.min(this.page, maxPage));
        y += 26;

        // Pages count header rows too, so a page can begin with entity rows whose header is on the
        // previous page.
        final int start = this.page * rowsPerPage;
        final int end = Math.min(this.rows.size(), start + rowsPerPage);
        for (int i = start; i < end; i++) {
            final Row row = this.rows.get(i);
            if (row.namespace() != null) {
                // Namespace headers are inactive buttons that only show the namespace.
                this.addRenderableWidget(Button.builder(Component.literal(row.namespace()), button -> {}).bounds(left, y, listWidth, 20).build()).active = false;
            } else {
                final ResourceLocation id = row.entityId();
                this.addRenderableWidget(Button.builder(this.label(id), button -> {
                    // Reads the value at click time, so the toggle stays correct after other
                    // changes.
                    final boolean next = !ValvoLinEntityConfig.entries().getOrDefault(id, false);
                    ValvoLinEntityConfig.set(id, next);
                    button.setMessage(this.label(id));
                }).bounds(left, y, listWidth, 20).build());
            }
            y += ROW_HEIGHT;
        }

        // Navigation sits 28 px above the bottom edge, with Done 24 px higher.
        final int navY = this.height - 28;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.valvolin.previous"), button -> {
            this.page = Math.max(0, this.page - 1);
            this.rebuildWidgets();
        }).bounds(left, navY, 80, 20).build());
        // Page indicator only, e.g. "2/5"; clicking it does nothing.
        this.addRenderableWidget(Button.builder(Component.literal((this.page + 1) + "/" + (maxPage + 1)), button -> {}).bounds(left + 88, navY, listWidth - 176, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.valvolin.next"), button -> {
            this.page = Math.min(maxPage, this.page + 1);
            this.rebuildWidgets();
        }).bounds(left + listWidth - 80, navY, 80, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.onClose()).bounds(this.width / 2 - 50, this.height - 52, 100, 20).build());
    }

    private void rebuildRows() {
        this.rows.clear();
        // Case-insensitive substring match on the full "namespace:path" id.
        final String query = this.search.trim().toLowerCase(Locale.ROOT);
        // A header is added each time the namespace differs from the last listed id, so one
        // namespace gets a single header only when its ids are adjacent in map order.
        String currentNamespace = "";
        for (final ResourceLocation id : ValvoLinEntityConfig.entries().keySet()) {
            if (!query.isEmpty() && !id.toString().toLowerCase(Locale.ROOT).contains(query)) continue;
            if (!id.getNamespace().equals(currentNamespace)) {
                currentNamespace = id.getNamespace();
                this.rows.add(new Row(currentNamespace, null));
            }
            this.rows.add(new Row(null, id));
        }
    }

    private Component label(final ResourceLocation id) {
        final boolean enabled = ValvoLinEntityConfig.entries().getOrDefault(id, false);
        // Built from the live config value so a rebuilt button shows the stored state.
        return Component.literal((enabled ? "[x] " : "[ ] ") + id);
    }

    private Component globalLabel(final Component label, final boolean enabled) {
        // The translated label is flattened to plain text so the checkbox prefix can be joined to
        // it.
        return Component.literal((enabled ? "[x] " : "[ ] ") + label.getString());
    }

    private Component forcedTextureModeLabel() {
        final ValvoLinBlockEntity.TextureMode mode = ValvoLinEntityConfig.forcedTextureMode();
        // Null, meaning no forced mode, is shown as the per-hologram option.
        final String value = mode == null ? Component.translatable("config.valvolin.texture_per_holo").getString() : textureModeName(mode).getString();
        return Component.literal(Component.translatable("config.valvolin.force_texture_mode").getString() + ": " + value);
    }

    private void addForcedTextureDropdown(final int x, final int y, final int listWidth) {
        this.addRenderableWidget(Button.builder(this.forcedTextureModeLabel(), button -> {
            this.forcedTextureDropdownOpen = !this.forcedTextureDropdownOpen;
            this.rebuildWidgets();
        }).bounds(x, y, listWidth, 20).build());
        // When closed, only the header button is added.
        if (!this.forcedTextureDropdownOpen) return;

        int optionY = y + ROW_HEIGHT;
        // This option clears the forced mode; the others set one mode, and each choice closes the
        // dropdown and rebuilds.
        this.addRenderableWidget(Button.builder(Component.translatable("config.valvolin.texture_per_holo"), button -> {
            ValvoLinEntityConfig.setForcedTextureMode(null);
            this.forcedTextureDropdownOpen = false;
            this.rebuildWidgets();
        }).bounds(x, optionY, listWidth, 20).build());
        optionY += ROW_HEIGHT;
        for (final ValvoLinBlockEntity.TextureMode mode : TEXTURE_MODES) {
            this.addRenderableWidget(Button.builder(textureModeName(mode), button -> {
                ValvoLinEntityConfig.setForcedTextureMode(mode);
                this.forcedTextureDropdownOpen = false;
                this.rebuildWidgets();
            }).bounds(x, optionY, listWidth, 20).build());
            optionY += ROW_HEIGHT;
        }
    }

    private static Component textureModeName(final ValvoLinBlockEntity.TextureMode mode) {
        // The switch has no default, so it compiles only while it covers every TextureMode
        // constant; a new constant needs a case here.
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

    private int rowsPerPage() {
        final int dropdownHeight = this.forcedTextureDropdownOpen ? (TEXTURE_MODES.length + 1) * ROW_HEIGHT : 0;
        // 200 px are kept for the title, controls and navigation, e.g. height 480 gives 12 rows
        // closed and (280 − 176) / 22 = 4 rows open; never fewer than 1.
        return Math.max(1, (this.height - 200 - dropdownHeight) / ROW_HEIGHT);
    }

    private int maxPage(final int rowsPerPage) {
        // Zero-based last page, e.g. 25 rows at 12 per page gives (24) / 12 = 2; no rows gives −1
        // / 12 = 0 in integer division.
        return Math.max(0, (this.rows.size() - 1) / rowsPerPage);
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 14, 0xFFFFFF);
        // Widgets are drawn last, over the background and the title.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of leaving it empty.
        this.minecraft.setScreen(this.parent);
    }

    /**
     * Only one field is set per row: namespace for a header, entityId for an entity toggle.
     */
    private record Row(String namespace, ResourceLocation entityId) {
    }
}
