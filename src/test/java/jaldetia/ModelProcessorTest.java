/*
 * Checks the sources that the annotation processor writes for model classes by compiling small
 * sample sources with javac under -proc:only and reading the results as text. Each test calls
 * generate, which writes the samples into a fresh temporary folder and runs the processor
 * registered in target/classes. It stores what the processor prints into printed and returns every
 * generated file keyed by its slash-separated path. Generated files are parsed again, so a syntax
 * error in them fails the test. Assertions match exact substrings, so spacing in the generated
 * code matters.
 */
package jaldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.source.util.JavacTask;

/**
 * Runs javac with the processor found through its registration in target/classes, and reads
 * the sources it writes.
 */
public class ModelProcessorTest {
	/**
	 * JUnit creates and deletes a fresh temporary folder for each test, so every generate call
	 * gets its own input and output folders.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** What the processor printed during the last run. */
	private String printed;

	/**
	 * A minimal model in a client.model package, with an untitled id, one field titled Label, and
	 * a class title of Article rather than its simple name. Tests build variants of it by string
	 * replacement, such as dropping the title or moving the package.
	 */
	private static final String ITEM = "package shop.client.model;\n"
	    + "import com.magic.client.annotation.Name;\n"
	    + "@Name(\"Article\") public class Item {\n"
	    + "  Long id;\n"
	    + "  @Name(\"Label\") String label;\n"
	    + "}\n";

	/** Compiles the sources with -proc:only and returns each written file by its path. */
	private Map<String, String> generate(String... sources) throws IOException {
		// Separate input and output folders keep the sample sources out of the later walk over
		// written files.
		File in = tmp.newFolder();
		File out = tmp.newFolder();
		List<File> files = new ArrayList<File>();
		// Captures the package and the first public class or enum name, so each source lands where
		// javac requires a public type to be, for example shop/client/model/Item.java for ITEM.
		// The lazy [\s\S]*? lets the match cross line breaks and stop at the first public type.
		Pattern name = Pattern.compile("package ([\\w.]+);[\\s\\S]*?public (?:class|enum) (\\w+)");
		for (String source : sources) {
			Matcher m = name.matcher(source);
			// A source without a package line and a public class or enum fails here rather than
			// being written to a wrong path.
			assertTrue(m.find());
			File file = new File(in, m.group(1).replace('.', '/') + "/" + m.group(2) + ".java");
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
			files.add(file);
		}
		// Needs a JDK; ToolProvider returns null on a runtime without a compiler.
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8);
		// target/classes is the only processor path, so only the processor registered there runs,
		// and it also leads the class path so the annotation types resolve. -proc:only runs
		// processing without compiling, and -s sends generated sources to out.
		List<String> options = Arrays.asList("-cp", "target/classes" + File.pathSeparator
		    + System.getProperty("java.class.path"), "-processorpath", "target/classes",
		    "-proc:only", "-s", out.getPath());
		// What the processor prints goes to standard output, so System.out is swapped for a buffer
		// during the run and restored in finally even if the call throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			// The application's runtime is missing here, so javac reports errors after writing.
			javac.getTask(null, fm, new DiagnosticCollector<JavaFileObject>(), options, null,
			    fm.getJavaFileObjectsFromFiles(files)).call();
		} finally {
			System.setOut(stdout);
		}
		// Kept in a field so tests can assert on the messages after generate returns.
		printed = bytes.toString("UTF-8");

		// A TreeMap keeps paths sorted, which the last test relies on when it compares the key
		// list with a fixed order.
		Map<String, String> written = new TreeMap<String, String>();
		List<File> generated = new ArrayList<File>();
		// Files.walk visits every regular file under out at any depth, and the cast turns its
		// stream into an Iterable for the loop. Keys use forward slashes on every platform, so
		// tests can look up paths like shop/server/ItemService.java.
		for (Path p : (Iterable<Path>) Files.walk(out.toPath()).filter(Files::isRegularFile)::iterator) {
			written.put(out.toPath().relativize(p).toString().replace(File.separatorChar, '/'),
			    new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
			generated.add(p.toFile());
		}
		// The generated files are only parsed, not compiled, so a syntax error shows up as an
		// ERROR diagnostic while references to types missing from the class path do not.
		DiagnosticCollector<JavaFileObject> parsed = new DiagnosticCollector<JavaFileObject>();
		// Skipped when nothing was written, as with a class outside a model package.
		if (!generated.isEmpty()) {
			((JavacTask) javac.getTask(null, fm, parsed, null, null,
			    fm.getJavaFileObjectsFromFiles(generated))).parse();
		}
		// Any parse error fails the test with the diagnostic as its message; warnings pass.
		for (Diagnostic<?> d : parsed.getDiagnostics()) {
			assertFalse(d.toString(), d.getKind() == Diagnostic.Kind.ERROR);
		}
		return written;
	}

	/**
	 * Fails on the first part not found and shows it with the whole text; each part is a plain
	 * substring, not a pattern.
	 */
	private static void assertHas(String text, String... parts) {
		for (String part : parts) {
			assertTrue("missing: " + part + "\nin:\n" + text, text.contains(part));
		}
	}

	@Test
	public void metaHoldsTheFormConfiguration() throws IOException {
		// For ITEM, ItemMeta holds one static HTML input string per titled field and joins them
		// into form and allFields. Its title comes from @Name rather than the class name, and a
		// String field gets a 100px text input.
		String meta = generate(ITEM).get("shop/client/model/ItemMeta.java");
		assertHas(meta, "public class ItemMeta implements CrudConfiguration<Item> {",
		    "  shop.client.ItemServiceAsync service;",
		    "  public final static String label =  \"<input style='width:100px' type='text'  "
		        + "placeholder='Label' name='label'></input>\";",
		    "  public final static String form = label;",
		    "  public final static String[] allFields = new String[]{label};",
		    "    return \"Article\";", "    titles.put(\"label\", \"Label\");",
		    "    if (val != null) value.setLabel(Commons.tostring(val));",
		    "      form.setFieldValue(\"label\", Commons.string(value.getLabel()));",
		    "    com.magic.client.TemplateProvider templateInstance = "
		        + "shop.client.model.ItemDefaultTemplate.instance;");
		// The id is read back from the form before label, and a null idVal falls back to 0.
		assertTrue(meta.indexOf("if (val != null) value.setId(idVal == null ? 0 : idVal);") < meta
		    .indexOf("val = element.getFieldValue(\"label\");"));
		// The id is also written to the form before label.
		assertTrue(meta.indexOf("form.setFieldValue(\"id\", Commons.string(value.getId()));") < meta
		    .indexOf("form.setFieldValue(\"label\""));
		// Item does not implement OwnedModel, so no mainRecord field appears.
		assertFalse(meta.contains("mainRecord"));
		// With no titled field left, form becomes an empty string literal instead of a sum of
		// field constants.
		assertHas(generate(ITEM.replace("@Name(\"Label\") ", ""))
		    .get("shop/client/model/ItemMeta.java"), "  public final static String form = \"\";");
	}

	@Test
	public void placeShowsTheMeta() throws IOException {
		// The place initialises the meta, shows it in the display, and calls exit on it when left.
		String place = generate(ITEM).get("shop/client/model/ItemPlace.java");
		assertHas(place, "public class ItemPlace implements LeavePlace<Void> {",
		    "  public ItemMeta meta;", "    meta.init(null);\n    meta.setViewTo(display);",
		    "    meta.exit();");
	}

	@Test
	public void serviceIsWrittenInTheServerPackage() throws IOException {
		// The service interface is written to shop.server rather than the model's package, and it
		// declares the CRUD methods with Item as the entity type.
		String service = generate(ITEM).get("shop/server/ItemService.java");
		assertHas(service, "package shop.server;", "import shop.client.model.Item;",
		    "@GuitService(implement = \"com.magic.client.CrudServiceAsync<shop.client.model.Item>\")",
		    "@ImplementedBy(ItemServiceImpl.class)\npublic interface ItemService {",
		    "  long allocId();",
		    "  EntityWithRelations<Item> save(Item entity, Long dependantId, String dependantEntity);",
		    "  ModelQuery<Item> list(int offset, Item localize, Item range, Long dependantId, "
		        + "String dependantEntity);",
		    "  String getRelation(long relationId, String relation);",
		    "  String getRelation(Item e, Long relationId, String relation);",
		    "  void delete(long id);", "  String information(long id);",
		    "  boolean updateId(long oldId, long newId);",
		    "  EntityWithRelations<Item> find(long id);");
	}

	@Test
	public void serviceImplExtendsModelService() throws IOException {
		// The implementation passes the model class to its ModelService superclass.
		String impl = generate(ITEM).get("shop/server/ItemServiceImpl.java");
		assertHas(impl, "package shop.server;",
		    "public class ItemServiceImpl extends ModelService<Item> implements ItemService {",
		    "  public ItemServiceImpl() {\n    super(Item.class);");
	}

	@Test
	public void defaultTemplateBuildsTheMetaForm() throws IOException {
		// The default template statically imports every constant of ItemMeta, so build can return
		// form unqualified.
		String template = generate(ITEM).get("shop/client/model/ItemDefaultTemplate.java");
		assertHas(template, "import static shop.client.model.ItemMeta.*;",
		    "public class ItemDefaultTemplate implements TemplateProvider {",
		    "  public String build() {\n    return form;");
	}

	@Test
	public void classOutsideAModelPackageIsOnlyReported() throws IOException {
		// The package shop.client is not a model package, so nothing is written and the processor
		// prints one line naming the class.
		Map<String, String> written = generate("package shop.client;\n"
		    + "@com.magic.client.annotation.Name(\"Catalog\") public class Catalog {}\n");
		assertTrue(written.isEmpty());
		// The message is matched exactly, wording included.
		assertEquals("shop.client.Catalog does not qualified for a model type", printed.trim());
	}

	@Test
	public void fieldKinds() throws IOException {
		// Each field type maps to its own input and converter: a password input, a lob text field,
		// a date placeholder, a checkbox with its label, number inputs for Integer, Long and
		// Double, a select for the nested enum, and Commons.string for BigDecimal.
		String meta = generate("package shop.client.model;\n"
		    + "import com.magic.client.annotation.*;\n"
		    + "@Name(\"Kinds\") public class Kinds {\n"
		    + "  @Name(\"Secret\") @Password String secret;\n"
		    + "  @Name(\"Notes\") @javax.persistence.Lob String notes;\n"
		    + "  @Name(\"Born\") java.util.Date born;\n"
		    + "  @Name(\"Active\") Boolean active;\n"
		    + "  @Name(\"Count\") Integer count;\n"
		    + "  @Name(\"Total\") Long total;\n"
		    + "  @Name(\"Rate\") @Width(50) Double rate;\n"
		    + "  @Name(\"Size\") Size size;\n"
		    + "  @Name(\"Cost\") java.math.BigDecimal cost;\n"
		    + "  @IgnoreField @Name(\"Hidden\") String hidden;\n"
		    + "  int untitled;\n"
		    + "  enum Size { S, L }\n"
		    + "}\n").get("shop/client/model/KindsMeta.java");
		// @Width(50) narrows the Rate input to 50px, and form lists the fields in declaration
		// order, leaving out the ignored and untitled ones.
		assertHas(meta, "type='password'  placeholder='Secret' name='secret'",
		    "type='text' lob placeholder='Notes' name='notes'",
		    "placeholder='DD/MM/YYYY' name='born'", "value.setBorn(Commons.todate(val));",
		    "type='checkbox'  placeholder='Active' name='active'></input><label forcheckbox='' "
		        + "for='active' style='width:65px'>Active</label>",
		    "value.setActive(Commons.toboolean(val));",
		    "type='number'  placeholder='Count'", "value.setCount(Commons.tointeger(val));",
		    "type='number'  placeholder='Total'", "value.setTotal(Commons.tolong(val));",
		    "<input style='width:50px' type='number'  placeholder='Rate'",
		    "value.setRate(Commons.todouble(val));",
		    "type='text' select placeholder='Size' name='size'",
		    "    value.setSize(Commons.toenum(shop.client.model.Kinds.Size.class, "
		        + "element.getFieldValue(\"size\")));",
		    "form.setFieldValue(\"cost\", Commons.string(value.getCost()));",
		    "form = secret + notes + born + active + count + total + rate + size + cost;");
		// Matching idden covers both Hidden and hidden, so the ignored field appears nowhere.
		assertFalse(meta.contains("idden"));
		// No setter uses Commons.tonull, including the one for the BigDecimal cost.
		assertFalse(meta.contains("Commons.tonull"));
		// A field without @Name produces nothing, not even a setter.
		assertFalse(meta.contains("untitled"));
	}

	@Test
	public void relations() throws IOException {
		// Order takes its entity name, orders, from @Entity, and each popup call passes that name.
		// Customer is compiled alongside it, so the provider and the owner type resolve.
		String meta = generate("package shop.client.model;\n"
		    + "import com.magic.client.annotation.*;\n"
		    + "@Name(\"Order\") @javax.persistence.Entity(name = \"orders\") public class Order {\n"
		    + "  @Name(\"Parent\") @Relation(type = Order.class, x = 10, y = 20, w = 300, h = 200,"
		    + " provider = Customer.class) Long parent;\n"
		    + "  @Name(\"Address\") @Relation(type = Order.class) Boolean address;\n"
		    + "  @Name(\"Owner\") transient Customer owner;\n"
		    + "}\n", "package shop.client.model;\npublic class Customer {}\n")
		    .get("shop/client/model/OrderMeta.java");
		// A Long relation gets a 30px number input with a relation label, and its popup receives
		// x, y, w and h as doubles plus the provider class. A Boolean relation gets a 15px
		// checkbox marked onetoone, whose popup passes nulls and true. A transient field of a
		// model type becomes an always read-only input whose program is that type's meta.
		assertHas(meta,
		    "  public com.guit.client.gin.Lazy<shop.client.model.OrderMeta> parentProgram;",
		    "      parentProgram.get().popup(callback, entityId, \"orders\", 10.0, 20.0, 300.0, 200.0, "
		        + "shop.client.model.Customer.class,false);",
		    "<input style='width:30px' type='number'  placeholder='Parent' name='parent'></input>"
		        + "<label forrelation='' for='parent' style='width:70px'></label>\";",
		    "<input style='width:15px' type='checkbox'  placeholder='Address' onetoone='true' "
		        + "name='address'></input><label forcheckbox",
		    "      addressProgram.get().popup(callback, entityId, \"orders\", null, null, null, null, "
		        + "null,true);",
		    "  public final static String owner = \"<input style='width:100px' name='owner' "
		        + "alwaysreadonly='' placeholder='Owner'></input>\";",
		    "  public com.guit.client.gin.Lazy<shop.client.model.CustomerMeta> ownerProgram;",
		    "      ownerProgram.get().popup(callback, entityId, \"orders\", null, null, null, null, "
		        + "null, false);",
		    "  public final static String form = parent + address + owner;");
		// The one-to-one checkbox relation gets no title entry.
		assertFalse(meta.contains("titles.put(\"address\""));
		// The transient owner is neither read from nor written to the form.
		assertFalse(meta.contains("value.setOwner"));
		assertFalse(meta.contains("value.getOwner"));
	}

	@Test
	public void templateAndOwnedModel() throws IOException {
		// Shop names a template provider and two switchable templates, and it implements
		// OwnedModel, which adds a mainRecord checkbox.
		String meta = generate("package shop.client.model;\n"
		    + "import com.magic.client.annotation.*;\n"
		    + "@Name(\"Shop\") @Template(provider = Shop.Wide.class,"
		    + " templates = {Shop.Wide.class, Shop.Narrow.class})\n"
		    + "public class Shop implements com.magic.client.model.OwnedModel {\n"
		    + "  @Name(\"City\") String city;\n"
		    + "  public Boolean getMainRecord() { return null; }\n"
		    + "  public void setMainRecord(Boolean mainRecord) {}\n"
		    + "  static class Wide {}\n"
		    + "  static class Narrow {}\n"
		    + "}\n").get("shop/client/model/ShopMeta.java");
		// The provider is instantiated as the default, and a requested template class replaces it
		// when it matches a listed template. mainRecord is titled Principal and placed before the
		// declared fields in both form and allFields.
		assertHas(meta, "templateInstance = new shop.client.model.Shop.Wide();\n"
		    + "    crud.setDefaultTemplate(templateInstance);\n    if (template != null) {\n"
		    + "      if (template.equals(shop.client.model.Shop.Wide.class)) templateInstance = "
		    + "new shop.client.model.Shop.Wide();\n"
		    + "      if (template.equals(shop.client.model.Shop.Narrow.class)) templateInstance = "
		    + "new shop.client.model.Shop.Narrow();\n    }",
		    "  public final static String mainRecord =  \"<input style='width:30px' type='checkbox' "
		        + "name='mainRecord'></input>\";",
		    "    titles.put(\"mainRecord\", \"Principal\");",
		    "    if (val != null) value.setMainRecord(Commons.toboolean(val));",
		    "      form.setFieldValue(\"mainRecord\", Commons.string(value.getMainRecord()));",
		    "  public final static String form = mainRecord + city;",
		    "  public final static String[] allFields = new String[]{mainRecord, city};");
	}

	@Test
	public void modelPackageWithoutClientStopsAfterThePlace() throws IOException {
		// Moving ITEM to shop.model, which has no client segment, yields only the meta and the
		// place, with no service, implementation or default template.
		Map<String, String> written = generate(ITEM.replace("shop.client.model", "shop.model"));
		assertEquals(Arrays.asList("shop/model/ItemMeta.java", "shop/model/ItemPlace.java"),
		    new ArrayList<String>(written.keySet()));
	}
}
