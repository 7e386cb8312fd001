/*
 * A sample model whose titled fields, widths and relation to another Product shape its generated
 * form; its id carries no title.
 */
package shop.client.model;

import java.util.Date;

import com.magic.client.annotation.Name;
import com.magic.client.annotation.Relation;
import com.magic.client.annotation.Width;

@Name("Product")
public class Product {
	private Long id;

	@Name("Name")
	@Width(200)
	private String name;

	@Name("Price")
	private Double price;

	@Name("Available")
	private Boolean available;

	@Name("Since")
	private Date since;

	/**
	 * Holds the id of another Product, whose popup is sized 400 by 300.
	 */
	@Name("Replaces")
	@Relation(type = Product.class, w = 400, h = 300)
	private Long replaces;
}
