package com.bravinia.cookista.A;

/**
 * Holds one result row.
 */
class RecipeListItem {
    String title;
    String thumb;
    String recipeId;
}
