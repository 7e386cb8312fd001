/*
 * Declares an empty class in package shop, marked with @Name and having no fields.
 */
package shop;

import com.magic.client.annotation.Name;

@Name("Catalog")
public class Catalog {
}
