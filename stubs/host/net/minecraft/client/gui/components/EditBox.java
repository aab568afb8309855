// Stand-in for Minecraft 1.21.1 (not served here): a text field with a filter, a responder and a
// suggestion; typed characters go in at the cursor when the field has focus.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    public static final int KEY_BACKSPACE = 259;
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private Predicate<String> filter = text -> true;
    private Consumer<String> responder;
    private String suggestion;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String text) {
        if (this.filter.test(text)) {
            this.value = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
            this.cursorPos = this.value.length();
            this.onValueChange(text);
        }
    }

    public void setCursorPosition(int position) {
        this.cursorPos = Math.max(0, Math.min(this.value.length(), position));
    }

    public void insertText(String text) {
        String inserted = this.value.substring(0, this.cursorPos) + text + this.value.substring(this.cursorPos);
        // An insert that would pass maxLength is dropped whole here, while Minecraft's EditBox
        // cuts the inserted text down to the room left.
        if (inserted.length() <= this.maxLength && this.filter.test(inserted)) {
            this.value = inserted;
            this.cursorPos += text.length();
            this.onValueChange(this.value);
        }
    }

    public void deleteChars(int count) {
        int start = Math.max(0, Math.min(this.cursorPos, this.cursorPos + count));
        int end = Math.min(this.value.length(), Math.max(this.cursorPos, this.cursorPos + count));
        String deleted = this.value.substring(0, start) + this.value.substring(end);
        if (this.filter.test(deleted)) {
            this.value = deleted;
            this.cursorPos = start;
            this.onValueChange(this.value);
        }
    }

    private void onValueChange(String text) {
        if (this.responder != null) {
            this.responder.accept(text);
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!this.isActive() || !this.isFocused() || Character.isISOControl(codePoint)) {
            return false;
        }
        this.insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only backspace is handled here, while Minecraft's EditBox also handles delete, the arrow
        // keys, home, end and the select, copy, cut and paste shortcuts.
        if (this.isActive() && this.isFocused() && keyCode == KEY_BACKSPACE) {
            this.deleteChars(-1);
            return true;
        }
        return false;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, 0xFF000000);
        int end = graphics.drawString(this.font, this.value, this.getX() + 4, this.getY() + (this.height - 8) / 2, 0xE0E0E0, true);
        if (this.suggestion != null) {
            graphics.drawString(this.font, this.suggestion, end, this.getY() + (this.height - 8) / 2, 0x808080, true);
        }
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput output) {
        output.add("title", this.getMessage());
    }
}
