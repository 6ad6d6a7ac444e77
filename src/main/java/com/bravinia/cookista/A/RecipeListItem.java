package com.bravinia.cookista.A;

/**
 * Holds one result row; recipeURL stores the site's recipe id, not a full URL.
 */
class RecipeListItem {
    String title;
    String thumb;
    String recipeURL;
}
