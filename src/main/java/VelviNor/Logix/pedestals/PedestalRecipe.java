/*
 * Holds an ordered list of item-and-amount ingredients, capped at MAX_INGREDIENTS, and writes it
 * to or rebuilds it from a Bukkit configuration section. Both direct adds and load go through
 * addIngredient, so null stacks, air and non-positive amounts are dropped, and adds past the cap
 * are silently ignored.
 */
package VelviNor.Logix.pedestals;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * A recipe holds up to 28 ingredients, each being an ItemStack template with an amount
 * required.
 */
public class PedestalRecipe {
    public static final int MAX_INGREDIENTS = 28;

    public static class Ingredient {
        private final ItemStack template;
        private final int amount;

        public Ingredient(ItemStack template, int amount) {
            this.template = template;
            this.amount = amount;
        }

        public ItemStack template() { return template; }
        public int amount() { return amount; }
    }

    private final List<Ingredient> ingredients = new ArrayList<>();

    /**
     * Returns the backing list itself, so changes made through it skip the checks in
     * addIngredient.
     */
    public List<Ingredient> getIngredients() { return ingredients; }

    public boolean isEmpty() { return ingredients.isEmpty(); }

    public void clear() { ingredients.clear(); }

    public void addIngredient(ItemStack stack, int amount) {
        if (ingredients.size() >= MAX_INGREDIENTS) return;
        if (stack == null || stack.getType().isAir() || amount <= 0) return;
        // Stores a clone so that later changes to the caller's stack do not alter the recipe's
        // template.
        ingredients.add(new Ingredient(stack.clone(), amount));
    }

    public void save(ConfigurationSection section) {
        // Entries go under items.0, items.1 and so on in list order; load rebuilds the recipe by
        // walking the keys under items.
        section.set("size", ingredients.size());
        for (int i = 0; i < ingredients.size(); i++) {
            Ingredient ing = ingredients.get(i);
            section.set("items." + i + ".item", ing.template());
            section.set("items." + i + ".amount", ing.amount());
        }
    }

    public static PedestalRecipe load(ConfigurationSection section) {
        PedestalRecipe recipe = new PedestalRecipe();
        if (section == null) return recipe;
        ConfigurationSection itemsSec = section.getConfigurationSection("items");
        if (itemsSec == null) return recipe;
        // Keys are visited in the section's own order; once 28 valid entries are added,
        // addIngredient ignores the rest.
        for (String key : itemsSec.getKeys(false)) {
            ConfigurationSection ingSec = itemsSec.getConfigurationSection(key);
            if (ingSec == null) continue;
            ItemStack stack = ingSec.getItemStack("item");
            int amount = ingSec.getInt("amount");
            if (stack != null && !stack.getType().isAir() && amount > 0) {
                recipe.addIngredient(stack, amount);
            }
        }
        return recipe;
    }
}
