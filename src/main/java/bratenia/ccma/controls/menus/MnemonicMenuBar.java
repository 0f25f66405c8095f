package bratenia.ccma.controls.menus;

import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

/**
 * A MenuBar which helps in assigning mnemonic characters to its menus/items.
 */
public final class MnemonicMenuBar extends MenuBar {

    /**
     * Convenience class for use of this class as a static helper for assigning underline mnemonics to menu items.
     */
    protected MnemonicMenuBar() {
    }

    /**
     * Manually assigns any possible mnemonics to all menu items decended from the given menu bar.
     *
     * @param menuBar The menu bar.
     */
    public static void assignMnemonics(final MenuBar menuBar) {
        // A null menu bar is ignored; all top-level menus share one mnemonic set.
        if (null == menuBar)
            return;
        List<MenuItem> menus = Lists.newArrayList();
        for (Menu menu : menuBar.getMenus())
            if (null != menu)
                menus.add(menu);
        assignMnemonicsToItems(menus);
    }

    public static void assignMnemonic(MenuItem item) {
        if (null == item)
            return;
        assignMnemonicsToItems(ImmutableList.of(item));
    }

    /**
     * Iterates through all menu items and leaves them updated with an underscore mnemonic where possible.
     *
     * @param menuItems The menu items to process.
     */
    private static void assignMnemonicsToItems(
            Collection<MenuItem> menuItems) {

        // Holds assigned shortcut characters

        Set<Integer> mnemonics = Sets.newHashSet();

        // Holds the menu items that parse mnemonics and have non-blank text

        if (null == menuItems)
            menuItems = Collections.<MenuItem> emptyList();
        // Items without mnemonic parsing or with blank text are skipped entirely, including their
        // submenus.
        Collection<MenuItem> validMenuItems =
                Collections2.filter(
                        menuItems,
                        (MenuItem menuItem) -> menuItem.isMnemonicParsing()
                        && !StringUtils2.isBlank(menuItem.getText()));

        // Add any existing shortcuts to the mnemonics hashset. Collect all menu items with no shortcut into new list.

        List<MenuItem> menuItemsWithNoShortcut = Lists.newLinkedList();
        for (MenuItem item : validMenuItems) {
            if (null == item)
                continue;
            // Existing underscore mnemonics are reserved first, so new ones never collide with
            // them, compared case-insensitively.
            int accelerator = findExistingMnemonic(item);
            if (accelerator != -1)
                mnemonics.add(Character.toUpperCase(accelerator));
            else
                menuItemsWithNoShortcut.add(item);
        }

        // Sort by length, shortest to longest

        Collections.sort(menuItemsWithNoShortcut, new LengthComparator());

        // Iterate through items, apply new shortcuts

        for (MenuItem item : menuItemsWithNoShortcut) {
            int accelerator = findFreeMnemonic(item.getText(), mnemonics);
            // When every letter is taken, the item keeps its text unchanged.
            if (-1 == accelerator)
                continue; // No free shortcut to assign
            mnemonics.add(Character.toUpperCase(accelerator));
            applyMnemonic(item, (char) accelerator);
        }

        // Iterate through each menu, assign shortcuts locally to each submenu

        for (MenuItem menuItem : validMenuItems) {
            // Each submenu gets a fresh set, so sibling letters are unique only within one menu
            // level.
            if (!(menuItem instanceof Menu))
                continue;
            Menu menu = (Menu) menuItem;
            List<MenuItem> subItems = Lists.newLinkedList();
            subItems.addAll(menu.getItems());
            if (subItems.size() > 0)
                assignMnemonicsToItems(subItems);
        }
    }

    /**
     * Compares the text lengths of two menu items, shortest first.
     */
    private static class LengthComparator implements Comparator<MenuItem> {
        /**
         * Null text counts as length 0; null items are rejected.
         */
        public int compareTextLength(MenuItem item1, MenuItem item2) {
            if ((item1 == null) || (item2 == null))
                throw new IllegalArgumentException();
            return (item1.getText() == null ? 0 : item1.getText().length())
                   - (item2.getText() == null ? 0 : item2.getText().length());
        }

        @Override
        public int compare(MenuItem item1, MenuItem item2) {
            return this.compareTextLength(item1, item2);
        }
    }

    /**
     * Locates a mnemonic for the given text. Prefers matching first characters of each word, assuming a mnemonic
     * hasn't been used. If all else is taken, walks through the string for first unused character.
     */
    private static int findFreeMnemonic(String text, Set<Integer> assignedMnemonics) {
        Preconditions.checkNotNull(text);
        Preconditions.checkNotNull(assignedMnemonics);

        StringBuffer firstLettersFirst = new StringBuffer(); // String of first characters of each word, list of normal
        // characters

        StringBuffer normalCharacterList = new StringBuffer(); // String of normal characters

        // Word-leading non-lowercase letters go first, others later; e.g. "Save As" yields order
        // S, A, then a, v, e, s.
        for (String token : Arrays.asList(text.split("\\s+"))) {
            char[] chars = token.toCharArray();
            for (int charIndex = 0; charIndex < chars.length; charIndex++) {
                boolean firstChar = (charIndex == 0);
                boolean isLower = Character.isLowerCase(chars[charIndex]);
                char c = chars[charIndex];

                if (!isMnemonicChar(c))
                    continue;

                if (firstChar) {
                    boolean used = normalCharacterList.indexOf(Character.toString(c)) >= 0;
                    if (!used && !isLower)
                        firstLettersFirst.append(c);
                    else
                        normalCharacterList.append(c);
                } else
                    normalCharacterList.append(c);
            }
        }

        // Prefer first letters, then go with any other character

        firstLettersFirst.append(normalCharacterList);
        normalCharacterList = firstLettersFirst;
        int freeChar = -1;
        for (int charIndex = 0; charIndex < normalCharacterList.length(); charIndex++) {
            char c = normalCharacterList.charAt(charIndex);
            // Compared in upper case, so 'a' is taken when 'A' is.
            if (!assignedMnemonics.contains(Character.toUpperCase((int) c))) {
                freeChar = c;
                break;
            }
        }

        return freeChar;
    }

    private static boolean isMnemonicChar(char c) {
        return (c >= '0' && c <= '9') || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z';
    }

    private static int findExistingMnemonic(MenuItem menuItem) {
        int c = -1;
        String text = menuItem.getText();
        // Only the character after the first underscore counts, and only if it is an ASCII letter
        // or digit.
        if (menuItem.isMnemonicParsing() && text != null && text.length() > 1) {
            int underscoreIndex = text.indexOf('_');
            if (underscoreIndex != -1 && underscoreIndex < text.length() - 1) {
                char newC = text.charAt(underscoreIndex + 1);
                if (isMnemonicChar(newC))
                    c = newC;
            }
        }
        return c;
    }

    private static void applyMnemonic(final MenuItem menuItem, char accelerator) {
        if (menuItem.isMnemonicParsing()) {
            String text = menuItem.getText();
            assert (isMnemonicChar(accelerator));
            // Inserts the underscore before the first occurrence of the chosen character, e.g. 'A'
            // in "Save As" gives "Save _As".
            int index = text.indexOf(accelerator);
            assert (-1 != index);
            assert (text.indexOf('_') == -1);
            menuItem.setText(text.substring(0, index) + '_' + text.substring(index));
        }
    }

}
