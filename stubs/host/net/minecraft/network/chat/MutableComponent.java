// Stand-in for Minecraft 1.21.1 (not served here): literal or translated text with a style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /**
     * Ignores the format and returns itself unchanged, where the game's withStyle applies the
     * format to the style.
     */
    public MutableComponent withStyle(ChatFormatting format) {
        return this;
    }

    public String key() {
        return this.key;
    }

    @Override
    public String getString() {
        if (this.key == null) {
            return this.text;
        }
        Object[] resolved = new Object[this.args.length];
        for (int i = 0; i < this.args.length; i++) {
            resolved[i] = this.args[i] instanceof Component component ? component.getString() : String.valueOf(this.args[i]);
        }
        String pattern = Language.getInstance().getOrDefault(this.key);
        try {
            return String.format(pattern, resolved);
        } catch (RuntimeException ignored) {
            return pattern;
        }
    }

    @Override
    public String toString() {
        return this.getString();
    }
}
