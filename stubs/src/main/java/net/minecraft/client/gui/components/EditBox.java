// Stand-in for net.minecraft.client.gui.components.EditBox (Minecraft 1.21.1): a one-line text field (typing, cursor, backspace/delete).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private final int maxLength = 32;
    private int cursorPos;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
    }

    public String getValue() { return value; }

    private void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) if (isAllowedChatCharacter(c)) allowed.append(c);
        String ins = allowed.toString();
        int room = maxLength - value.length();
        if (ins.length() > room) ins = ins.substring(0, Math.max(0, room));
        value = value.substring(0, cursorPos) + ins + value.substring(cursorPos);
        cursorPos += ins.length();
    }

    private void deleteChars(int num) {
        int to = Math.max(0, Math.min(value.length(), cursorPos + num));
        int from = Math.min(cursorPos, to);
        int end = Math.max(cursorPos, to);
        value = value.substring(0, from) + value.substring(end);
        cursorPos = from;
    }

    private boolean canConsumeInput() { return visible && isFocused(); }

    private static boolean isAllowedChatCharacter(char c) { return c != '\u00a7' && c >= ' ' && c != 127; }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !isAllowedChatCharacter(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    /**
     * Only the editing and cursor keys work here, but the real box also handles select-all, copy,
     * cut, paste, Shift selection and Ctrl word jumps and deletes.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> cursorPos = Math.max(0, cursorPos - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case GLFW.GLFW_KEY_HOME -> cursorPos = 0;
            case GLFW.GLFW_KEY_END -> cursorPos = value.length();
            default -> { return false; }
        }
        return true;
    }

    /**
     * The real box puts the cursor at the clicked character, but this stub always moves it to the
     * end of the text.
     */
    @Override
    public void onClick(double mouseX, double mouseY) { cursorPos = value.length(); }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        g.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, 0xE0E0E0, true);
    }
}
