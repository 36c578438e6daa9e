package com.evmelia.ironicons;

/**
 * One row of the category picker: a category's name, its icon file relative to the files
 * directory (or IroniconCategoryAdapter.NEW_LOCATION for the "new category" entry) and its
 * database id (-1 for that entry).
 */
class IroniconCategory {
    String name;
    String location;
    int id;
}
