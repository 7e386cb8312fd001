/*
 * An annotation processor that turns each annotated class in a package containing ".model" into
 * five generated sources: a Meta class with form HTML snippets and form-to-model glue, a Place
 * that shows that Meta, a service interface and its implementation in a sibling ".server" package,
 * and a DefaultTemplate that returns the Meta's form. process refreshes the Filer, Elements and
 * Types helpers on every round, and the make methods read them, so those methods only work after
 * process has run. The generated files refer to each other by name: the DefaultTemplate statically
 * imports the Meta's constants, the Meta's init uses the DefaultTemplate instance, and the service
 * interface names the Impl class.
 */
package jaldetia;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;

/**
 * process receives only annotation types from this set, so only classes carrying this annotation
 * reach the generators.
 */
@SupportedAnnotationTypes("com.magic.client.annotation.Name")
@SupportedSourceVersion(SourceVersion.RELEASE_6)
public class ModelProcessor extends AbstractProcessor {
	static final String PACKAGE = "com.magic.";
	
	/**
	 * These three helpers are taken from processingEnv at the start of each process call; every
	 * make method depends on them being set.
	 */
	private Filer filer;
	private Elements elementsUtil;
	private Types typeUtils;
	
	/**
	 * Each generated statement added to a StringBuilder starts with this separator, so every
	 * statement lands on its own line in the output file.
	 */
	private static String LINE_SEPARATOR = System.getProperty("line.separator");

	@Override
	public boolean process(Set<? extends TypeElement> annotations,
	    RoundEnvironment roundEnv) {
		elementsUtil = processingEnv.getElementUtils();
		filer = processingEnv.getFiler();
		typeUtils = processingEnv.getTypeUtils();
		for (TypeElement ann : annotations) {
			for (Element e : roundEnv.getElementsAnnotatedWith(ann)) {
				// Only class elements are handled; interfaces, enums or members carrying the
				// annotation are skipped without any message.
				if (e.getKind().equals(ElementKind.CLASS)) {
					try {
						TypeElement d = (TypeElement) e;
						PackageElement pack = elementsUtil.getPackageOf(d);
						String packageName = pack.getQualifiedName().toString();
						// This is a plain substring search, so "app.client.model" matches at index
						// 10, and so does a package such as "app.modelling".
						int modelIndex = packageName.lastIndexOf(".model");
						if (modelIndex == -1) {
							System.out.println(d.getQualifiedName()
							    + " does not qualified for a model type");
						} else {
							// Each generator opens its own file. If one throws, the rest are
							// skipped for this class, and the catch below reports the failure as a
							// compile error on the element.
							makeMeta(d);
							makePlace(d);
							makeServiceInterface(d);
							makeServiceImpl(d);
							makeDefaultTemplate(d);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR,
						    ex.toString(), e);
					}
				}
			}
		}
		// Returning false leaves the annotations unclaimed, so other processors still see them.
		return false;
	}

	/**
	 * Writes the <Simple>Meta class into the model's package. Field constants are printed straight
	 * to the writer inside the field loop. The get and set bodies, the titles map, the form
	 * expression, allFields and the onAction branches are collected in builders and printed after
	 * the loop.
	 */
	public void makeMeta(TypeElement d) {
		PackageElement pack = elementsUtil.getPackageOf(d);
		String packageName = pack.getQualifiedName().toString();
		String simpleName = d.getSimpleName().toString();
		String name = simpleName + "Meta";
		String qualifiedName = packageName + "." + name;
		PrintWriter writer;
		try {
			// createSourceFile throws a FilerException, which is an IOException, if this name was
			// already created in the run. Here it is wrapped and then reported by process.
			writer = new PrintWriter(filer.createSourceFile(qualifiedName)
			    .openWriter());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		writer.println("package " + packageName + ";");
		writer.println();
		writer.println("import " + HashMap.class.getCanonicalName() + ";");
		writer.println("import com.magic.client.Commons;");
		writer.println("import com.guit.client.dom.Form;");
		writer.println("import com.magic.client.Crud;");
		writer.println("import com.magic.client.CrudConfiguration;");
		writer.println("import com.magic.client.CrudServiceAsync;");
		writer.println("import com.google.inject.Inject;");
		writer.println("import com.guit.client.command.Async;");
		writer.println();
		writer.println("public class " + name + " implements CrudConfiguration<"
		    + simpleName + "> {");

		StringBuilder titles = new StringBuilder();
		StringBuilder get = new StringBuilder();
		StringBuilder set = new StringBuilder();
		StringBuilder form = new StringBuilder();
		StringBuilder allFields = new StringBuilder();
		// The id is always handled first. The generated get calls setId only when the form has an
		// id value, and it stores 0 when the tolong result is null.
		set
		    .append(LINE_SEPARATOR
		        + "      form.setFieldValue(\"id\", Commons.string(value.getId()));");
		get.append(LINE_SEPARATOR + "    val = element.getFieldValue(\"id\");");
		get.append(LINE_SEPARATOR + "    Long idVal = Commons.tolong(val);");
		get
		    .append(LINE_SEPARATOR
		        + "    if (val != null) value.setId(idVal == null ? 0 : idVal);");

		writer.println();
		writer.println("  @Inject");
		writer.println("  public Crud<" + simpleName + "> crud;");
		writer.println();
		writer.println("  public " + simpleName + " create() {");
		writer.println("    return new " + simpleName + "();");
		writer.println("  }");
		writer.println();
		writer.println("  @Inject");
		// The cut is at the last ".model". For example, "app.client.model" gives "app.client", so
		// the injected field is app.client.PersonServiceAsync. process already checked that
		// ".model" exists.
		String servicePackage = packageName.substring(0,
		    packageName.lastIndexOf(".model"));
		writer.println("  " + servicePackage + "." + simpleName
		    + "ServiceAsync service;");
		writer.println();
		writer.println("  public void init(Class<?> template) {");
		// By default the template comes from the DefaultTemplate singleton; a provider given on
		// the Template annotation replaces it with a "new X()" expression.
		String provider = d.getQualifiedName() + "DefaultTemplate.instance";
		List<?> templates = null;
		// The table name defaults to the simple name and is replaced by an explicit Entity name.
		// getElementValues only returns values written in the annotation, so declared defaults are
		// not seen.
		String table = d.getSimpleName().toString();
		List<? extends AnnotationMirror> mirrors = d.getAnnotationMirrors();
		for (AnnotationMirror m : mirrors) {
			String qn = ((TypeElement) m.getAnnotationType().asElement())
			    .getQualifiedName().toString();
			if (qn.equals("com.magic.client.annotation.Template")) {
				for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : m
				    .getElementValues().entrySet()) {
					String sn = entry.getKey().getSimpleName().toString();
					if (sn.equals("provider")) {
						// A Class-valued annotation element arrives as a TypeMirror, and its
						// toString gives the type's name.
						provider = "new " + ((TypeMirror) entry.getValue().getValue()).toString()
						    + "()";
					} else if (sn.equals("templates")) {
						// An array-valued element arrives as a List of AnnotationValue objects.
						templates = (List<?>) entry.getValue().getValue();
					}
				}
			} else if (qn.equals("javax.persistence.Entity")) {
				for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : m
				    .getElementValues().entrySet()) {
					String sn = entry.getKey().getSimpleName().toString();
					if (sn.equals("name")) {
						table = (String) entry.getValue().getValue();
					}
				}
			}
		}
		writer.println("    com.magic.client.TemplateProvider templateInstance = "
		    + provider + ";");
		writer.println("    crud.setDefaultTemplate(templateInstance);");
		// The generated init switches to the template whose class equals the argument. With a null
		// argument or no match, the provider instance stays in place.
		if (templates != null) {
			writer.println("    if (template != null) {");
			for (Object t : templates) {
				// For a class element, AnnotationValue.toString gives "a.B.class"; removing the
				// six characters ".class" leaves "a.B".
				String canonical = t.toString();
				if (canonical.endsWith(".class"))
					canonical = canonical.substring(0, canonical.length() - 6);
				writer.println("      if (template.equals(" + canonical
				    + ".class)) templateInstance = new " + canonical + "();");
			}
			writer.println("    }");
		}
		writer.println("    crud.setTemplate(templateInstance);");
		writer.println("    crud.setCrudConfiguration(this);");
		writer.println("  }");

		StringBuilder onAction = new StringBuilder();
		// getAllMembers includes inherited fields, so superclass fields can get constants too.
		ArrayList<VariableElement> fields = new ArrayList<VariableElement>(
		    ElementFilter
		        .fieldsIn(elementsUtil.getAllMembers(d)));
		// The type named here must be resolvable, since getTypeElement returns null otherwise.
		// Owned models get a mainRecord checkbox placed ahead of all other fields in form and
		// allFields.
		if (typeUtils.isAssignable(d.asType(), elementsUtil.getTypeElement(
		    "com.magic.client.model.OwnedModel").asType())) {
			titles.append(LINE_SEPARATOR
			    + "    titles.put(\"mainRecord\", \"Principal\");");
			get.append(LINE_SEPARATOR + "    val = element.getFieldValue(\"mainRecord\");");
			get
			    .append(LINE_SEPARATOR
			        + "    if (val != null) value.setMainRecord(Commons.toboolean(val));");
			set
			    .append(LINE_SEPARATOR
			        + "      form.setFieldValue(\"mainRecord\", Commons.string(value.getMainRecord()));");
			writer.println();
			writer.print("  public final static String mainRecord =  \"");
			writer
			    .print("<input style='width:30px' type='checkbox' ");
			writer.print("name='mainRecord'></input>");
			writer.println("\";");
			form.append("mainRecord");
			allFields.append("mainRecord");
		}
		// Each field is scanned in two passes. The first pass collects flags, the title and
		// relation settings; the second pass (further down) reads only Width.
		for (VariableElement f : fields) {
			String title = null;
			String relationType = null;
			Integer popupx = null;
			Integer popupy = null;
			Integer popupwidth = null;
			Integer popupheight = null;
			TypeMirror templateProvider = null;
			boolean isPassword = false;
			boolean isLob = false;
			boolean ignore = false;
			final TypeMirror fieldType = f.asType();
			final TypeElement fieldTypeElement = (TypeElement) typeUtils
			    .asElement(fieldType);

			Collection<? extends AnnotationMirror> annotations = f
			    .getAnnotationMirrors();
			for (AnnotationMirror a : annotations) {
				TypeElement aElement = (TypeElement) a.getAnnotationType()
				    .asElement();
				String annotationType = aElement.getQualifiedName().toString();
				if (annotationType.equals("com.magic.client.annotation.IgnoreField")) {
					ignore = true;
				} else if (annotationType
				    .equals("com.magic.client.annotation.Password")) {
					isPassword = true;
				} else if (annotationType.equals("javax.persistence.Lob")) {
					isLob = true;
				} else if (annotationType.equals("com.magic.client.annotation.Name")) {
					// The title is the first explicitly written value of Name. A Name with no
					// explicit value would make next() throw.
					title = (String) a.getElementValues().entrySet().iterator().next()
					    .getValue().getValue();
				} else if (annotationType
				    .equals("com.magic.client.annotation.Relation")) {
					for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> e : a
					    .getElementValues().entrySet()) {
						String valueName = e.getKey().getSimpleName().toString();
						Object value = e.getValue().getValue();
						if (valueName.equals("type")) {
							TypeElement typeElement = (TypeElement) typeUtils
							    .asElement((TypeMirror) value);
							// This points at the related model's generated Meta. For example, a
							// relation type a.b.Person gives "a.b.PersonMeta".
							relationType = typeElement.getQualifiedName().toString() + "Meta";
						} else if (valueName.equals("x")) {
							popupx = (Integer) value;
						} else if (valueName.equals("y")) {
							popupy = (Integer) value;
						} else if (valueName.equals("w")) {
							popupwidth = (Integer) value;
						} else if (valueName.equals("h")) {
							popupheight = (Integer) value;
						} else if (valueName.equals("provider")) {
							templateProvider = (TypeMirror) value;
						}
					}
				}
			}

			// Ignored fields, and fields without a Name title, produce nothing at all: no
			// constant, no form entry, no get or set line.
			if (ignore) {
				continue;
			}
			// A relation held in a Boolean field is treated as one-to-one
			boolean isOneToOne = relationType != null
			    && fieldTypeElement.getQualifiedName().toString()
			        .equals("java.lang.Boolean");
			String fieldName = f.getSimpleName().toString();
			if (title == null) {
				continue;
			}
			// One-to-one fields are left out of the titles map but still appear in form and
			// allFields.
			if (!isOneToOne) {
				titles.append(LINE_SEPARATOR + "    titles.put(\"" + fieldName + "\", \""
				    + title + "\");");
			}
			// form becomes a Java expression that concatenates the field constants, so it is
			// joined with " + "; allFields is an array initialiser, so it is joined with ", ". For
			// an owned model with fields name and age, this gives "mainRecord + name + age" and
			// "mainRecord, name, age".
			if (form.length() > 0) {
				form.append(" + ");
			}
			form.append(fieldName);
			if (allFields.length() > 0) {
				allFields.append(", ");
			}
			allFields.append(fieldName);
			// A related field gets a lazily injected Meta of the target model, plus an onAction
			// branch that opens its popup. Sizes are printed with ".0" so that they become double
			// literals for the Double parameters: x=10 gives "10.0", and a missing value gives
			// null.
			if (relationType != null) {
				writer.println();
				writer.println("  @Inject");
				writer.println("  public com.guit.client.gin.Lazy<" + relationType + "> "
				    + fieldName + "Program;");
				onAction.append(LINE_SEPARATOR + "    if (action.equals(\"" + fieldName
				    + "\"))");
				onAction.append(LINE_SEPARATOR + "      " + fieldName
				    + "Program.get().popup(callback, entityId, \"" + table + "\", "
				    + (popupx == null ? "null" : popupx + ".0") + ", "
				    + (popupy == null ? "null" : popupy + ".0") + ", "
				    + (popupwidth == null ? "null" : popupwidth + ".0") + ", "
				    + (popupheight == null ? "null" : popupheight + ".0") + ", "
				    + (templateProvider == null ? "null" : templateProvider.toString()
				        + ".class") + "," + (isOneToOne ? "true" : "false") + ");");
			}

			// Unless a later case changes them, an input is a text box 100px wide with no extra
			// attribute and the title as its placeholder.
			String type = "text";
			String extra = "";
			String placeholder = null;
			int width = 100;
			String convertion = null;
			List<? extends AnnotationMirror> mirr = f.getAnnotationMirrors();
			// An explicit Width replaces the 100px default. Its first value is read as an Integer.
			for (AnnotationMirror a : mirr) {
				String qn = ((TypeElement) a.getAnnotationType().asElement())
				    .getQualifiedName().toString();
				if (qn.equals("com.magic.client.annotation.Width")) {
					width = (Integer) a.getElementValues().entrySet().iterator().next()
					    .getValue().getValue();
				}
			}

			// A transient field becomes a read-only input and always gets a Lazy Meta of its own
			// type, plus a popup branch with oneToOne set to false. It gets no get or set line.
			if (f.getModifiers().contains(Modifier.TRANSIENT)) {
				writer.println("  public final static String " + fieldName + " = \""
				    + "<input style='width:" + width + "px' name='" + fieldName
				    + "' alwaysreadonly='' placeholder='" + title + "'></input>"
				    + "\";");
				// The field's type must be a declared type, since its element is cast to
				// TypeElement.
				TypeElement c = (TypeElement) typeUtils.asElement(f.asType());
				String cQualifiedName = c.getQualifiedName().toString();
				writer.println();
				writer.println("  @Inject");
				writer.println("  public com.guit.client.gin.Lazy<" + cQualifiedName
				    + "Meta> " + fieldName + "Program;");
				onAction.append(LINE_SEPARATOR + "    if (action.equals(\"" + fieldName
				    + "\"))");
				onAction.append(LINE_SEPARATOR + "      " + fieldName
				    + "Program.get().popup(callback, entityId, \"" + table + "\", "
				    + (popupx == null ? "null" : popupx + ".0") + ", "
				    + (popupy == null ? "null" : popupy + ".0") + ", "
				    + (popupwidth == null ? "null" : popupwidth + ".0") + ", "
				    + (popupheight == null ? "null" : popupheight + ".0") + ", "
				    + (templateProvider == null ? "null" : templateProvider.toString()
				        + ".class") + ", false);");
			} else {
				writer.println();
				writer.print("  public final static String " + fieldName + " =  \"");
				// The first letter is capitalised to form accessor names: "age" becomes "Age",
				// which gives getAge and setAge in the generated code.
				String getterSetter = fieldName.substring(0, 1).toUpperCase()
				    + fieldName.substring(1);
				ElementKind kind = fieldTypeElement.getKind();
				// The converter name chooses the Commons.to<name> call in the generated get; for
				// example, Integer gives Commons.tointeger(val). String also picks the input type
				// (password) or the extra lob attribute, and Date supplies a date mask as
				// placeholder.
				switch (kind) {
					case CLASS:
						String qn = fieldTypeElement.getQualifiedName().toString();
						if (qn.equals(String.class.getCanonicalName())) {
							if (isPassword)
								type = "password";
							if (isLob)
								extra = "lob";
							convertion = "string";
						} else if (qn.equals(Date.class.getCanonicalName())) {
							placeholder = "DD/MM/YYYY";
							convertion = "date";
						} else if (qn.equals(Boolean.class.getCanonicalName())) {
							convertion = "boolean";
							type = "checkbox";
						} else if (qn.equals(Double.class.getCanonicalName())) {
							convertion = "double";
							type = "number";
						} else if (qn.equals(Integer.class.getCanonicalName())) {
							convertion = "integer";
							type = "number";
						} else if (qn.equals(Long.class.getCanonicalName())) {
							convertion = "long";
							type = "number";
						}
						// Other class types have no converter, so they get no get line either.
						if (convertion == null)
							break;
						get
						    .append(LINE_SEPARATOR + "    val = element.getFieldValue(\""
						        + fieldName + "\");");
						get.append(LINE_SEPARATOR + "    if (val != null) value.set"
						    + getterSetter + "(Commons.to" + convertion + "(val));");
						break;
					// An enum field becomes a select. Its get line passes the enum class and the
					// raw form value, with no null check.
					case ENUM:
						convertion = "enum";
						extra = "select";
						get
						    .append(LINE_SEPARATOR + "    value.set" + getterSetter
						        + "(Commons.to" + convertion + "("
						        + fieldTypeElement.getQualifiedName().toString()
						        + ".class, element.getFieldValue(\"" + fieldName + "\")));");
						break;
					// Other type kinds get no get line, but they still get the set line below.
					default:
				}
				// Every non-transient titled field gets a set line, including class types that
				// have no converter.
				set.append(LINE_SEPARATOR + "      form.setFieldValue(\"" + fieldName
				    + "\", Commons.string(value.get" + getterSetter + "()));");

				// Relation inputs narrow to 30px, or 15px for one-to-one, only while the width
				// equals 100; an explicit Width of 100 is narrowed too.
				if (relationType != null && width == 100) {
					if (!isOneToOne)
						width = 30;
					else
						width = 15;
				}
				// The extra word is always printed, even when empty. The placeholder is the date
				// mask when one is set, and the title otherwise.
				writer.print("<input style='width:" + width + "px' type='" + type
				    + "' ");
				writer.print(extra + " ");
				if (placeholder != null) {
					writer.print("placeholder='" + placeholder + "' ");
				} else {
					writer.print("placeholder='" + title + "' ");
				}
				if (isOneToOne) {
					writer.print("onetoone='true' ");
				}
				writer.print("name='" + fieldName + "'></input>");
				// Relation fields that are not one-to-one get a label that the page can fill with
				// the related record.
				if (relationType != null && !isOneToOne) {
					writer.print("<label forrelation='' for='" + fieldName
					    + "' style='width:70px'></label>");
				}
				// A checkbox has no visible placeholder, so the title is shown in a label beside
				// it.
				if (type.equals("checkbox")) {
					writer.print("<label forcheckbox='' for='" + fieldName
					    + "' style='width:65px'>" + title + "</label>");
				}
				writer.println("\";");
			}
		}
		writer.println();
		// Without titled fields the form is empty, so it needs a literal.
		writer.println("  public final static String form = "
		    + (form.length() == 0 ? "\"\"" : form) + ";");
		writer.println("  public final static String[] allFields = new String[]{"
		    + allFields + "};");
		writer.println();

		// The class title comes from the class-level Name when present, and falls back to the
		// simple name.
		String title = d.getSimpleName().toString();
		Collection<? extends AnnotationMirror> am = d.getAnnotationMirrors();
		for (AnnotationMirror a : am) {
			String qn = ((TypeElement) a.getAnnotationType().asElement())
			    .getQualifiedName().toString();
			if (qn.equals("com.magic.client.annotation.Name")) {
				title = (String) a.getElementValues().entrySet().iterator().next()
				    .getValue().getValue();
			}
		}
		writer.println("  public String title() {");
		writer.println("    return \"" + title + "\";");
		writer.println("  }");
		writer.println();

		writer.println("  public " + simpleName + " get(Form element) {");
		writer.println("    " + simpleName + " value = new " + simpleName + "();");
		writer.println("    String val;");
		// Every builder entry begins with a line separator, so each collected statement starts on
		// its own line in the generated method body.
		writer.println("    " + get);
		writer.println("    return value;");
		writer.println("  }");
		writer.println();

		writer.println("  public void set(Form form, " + simpleName + " value) {");
		writer.println("    " + set);
		writer.println("  }");
		writer.println();

		writer.println("  public HashMap<String, String> titles() {");
		writer.println("    HashMap<String, String> titles = new HashMap<String, String>();");
		writer.println("    " + titles.toString());
		writer.println("    return titles;");
		writer.println("  }");
		writer.println();

		writer
		    .println("  public void onAction(String action, long entityId, final Async<Long> callback) {");
		// The generated body is a chain of independent if statements, so an action name with no
		// matching branch does nothing.
		writer.println(onAction);
		writer.println("  }");
		writer.println();

		writer.println("  public CrudServiceAsync<" + simpleName + "> getService() {");
		writer.println("    return service;");
		writer.println("  }");
		writer.println();

		writer.println("  public void exit() {");
		writer.println("    crud.exit();");
		writer.println("  }");
		writer.println();

		// The generated popup first opens the CRUD popup, then calls init with the caller's class,
		// so init's matching can swap in the requested template.
		writer
		    .println("  public void popup(Async<Long> callback, long entityId, String entityName, Double x, Double y, Double w, Double h, Class<?> provider, boolean oneToOne) {");
		writer
		    .println("    crud.popup(callback, entityId, entityName, x, y, w, h, oneToOne);");
		writer.println("    init(provider);");
		writer.println("  }");
		writer.println();

		writer
		    .println("  public void setViewTo(com.google.gwt.user.client.ui.AcceptsOneWidget panel) {");
		writer.println("    crud.setViewTo(panel);");
		writer.println("  }");
		writer.println("}");

		writer.close();
	}

	/**
	 * Writes the <Simple>Place class next to the model. It injects the Meta and a display. go
	 * calls init(null), so the default or annotated provider template is used, then attaches the
	 * view; leave calls exit.
	 */
	public void makePlace(TypeElement d) {
		PackageElement pack = elementsUtil.getPackageOf(d);
		String packageName = pack.getQualifiedName().toString();
		String simpleName = d.getSimpleName().toString();
		String name = simpleName + "Place";
		String qualifiedName = packageName + "." + name;
		PrintWriter writer;
		try {
			writer = new PrintWriter(filer.createSourceFile(qualifiedName)
			    .openWriter());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		writer.println("package " + packageName + ";");
		writer.println();
		writer.println("import com.google.gwt.user.client.ui.AcceptsOneWidget;");
		writer.println("import com.google.inject.Inject;");
		writer.println("import com.guit.client.place.LeavePlace;");
		writer.println("import com.magic.client.Center;");
		writer.println();
		writer.println("public class " + name + " implements LeavePlace<Void> {");
		writer.println();
		writer.println("  @Inject");
		writer.println("  public " + simpleName + "Meta meta;");
		writer.println();

		writer.println("  @Inject");
		writer.println("  @Center");
		writer.println("  AcceptsOneWidget display;");
		writer.println();

		writer.println("  @Override");
		writer.println("  public void go(Void data) {");
		writer.println("    meta.init(null);");
		writer.println("    meta.setViewTo(display);");
		writer.println("  }");
		writer.println();

		writer.println("  @Override");
		writer.println("  public void leave() {");
		writer.println("    meta.exit();");
		writer.println("  }");
		writer.println("}");

		writer.close();
	}

	/**
	 * The package is everything before the first ".client", plus ".server"; for example,
	 * "app.client.model" gives "app.server". Without ".client", indexOf returns -1, substring
	 * throws, and process reports the error.
	 */
	private void makeServiceInterface(TypeElement d) {
		PackageElement pack = elementsUtil.getPackageOf(d);
		String packageName = pack.getQualifiedName().toString();
		packageName = packageName.substring(0, packageName.indexOf(".client"))
		    + ".server";
		String simpleName = d.getSimpleName().toString();
		String name = simpleName + "Service";
		String qualifiedName = packageName + "." + name;
		PrintWriter writer;
		try {
			writer = new PrintWriter(filer.createSourceFile(qualifiedName)
			    .openWriter());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		writer.println("package " + packageName + ";");
		writer.println();
		writer.println("import com.google.inject.ImplementedBy;");
		writer.println("import com.guit.client.apt.GuitService;");
		writer.println("import com.magic.client.EntityWithRelations;");
		writer.println("import com.magic.client.ModelQuery;");
		writer.println("import " + d.getQualifiedName() + ";");
		writer.println();
		// The annotation value names the async CRUD type, parameterised with the model's qualified
		// name.
		writer
		    .println("@GuitService(implement = \"com.magic.client.CrudServiceAsync<"
		        + d.getQualifiedName() + ">\")");
		// Points at the ServiceImpl that makeServiceImpl writes into the same package.
		writer
		    .println("@ImplementedBy(" + simpleName + "ServiceImpl.class)");
		writer.println("public interface " + name + " {");
		writer.println("  long allocId();");
		writer.println("  EntityWithRelations<" + simpleName + "> save(" + simpleName
		    + " entity, Long dependantId, String dependantEntity);");
		writer.println("  ModelQuery<" + simpleName + "> list(int offset, " + simpleName
		    + " localize, " + simpleName + " range, Long dependantId, String dependantEntity);");
		writer.println("  String getRelation(long relationId, String relation);");
		writer.println("  String getRelation(" + simpleName
		    + " e, Long relationId, String relation);");
		writer.println("  void delete(long id);");
		writer.println("  String information(long id);");
		writer.println("  boolean updateId(long oldId, long newId);");
		writer.println("  EntityWithRelations<" + simpleName + "> find(long id);");
		writer.println("}");
		writer.close();
	}

	/**
	 * Writes <Simple>ServiceImpl into the same ".server" package that the interface uses. It
	 * inherits all behaviour from ModelService and only passes the model's class literal to the
	 * super constructor.
	 */
	private void makeServiceImpl(TypeElement d) {
		PackageElement pack = elementsUtil.getPackageOf(d);
		String packageName = pack.getQualifiedName().toString();
		packageName = packageName.substring(0, packageName.indexOf(".client"))
		    + ".server";
		String simpleName = d.getSimpleName().toString();
		String name = simpleName + "ServiceImpl";
		String qualifiedName = packageName + "." + name;
		PrintWriter writer;
		try {
			writer = new PrintWriter(filer.createSourceFile(qualifiedName)
			    .openWriter());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		writer.println("package " + packageName + ";");
		writer.println();
		writer.println("import " + d.getQualifiedName() + ";");
		writer.println("import com.magic.server.ModelService;");
		writer.println();
		writer.println("public class " + name + " extends ModelService<"
		    + simpleName + "> implements " + simpleName + "Service {");
		writer.println();
		writer.println("  public " + name + "() {");
		writer.println("    super(" + simpleName + ".class);");
		writer.println("  }");
		writer.println("}");
		writer.close();
	}

	/**
	 * Writes <Simple>DefaultTemplate next to the model. The static import of the Meta's members
	 * lets build() return the Meta's form constant. The instance singleton is what the Meta's init
	 * uses when no provider is given, and the remaining methods return fixed values.
	 */
	private void makeDefaultTemplate(TypeElement d) {
		PackageElement pack = elementsUtil.getPackageOf(d);
		String packageName = pack.getQualifiedName().toString();
		String simpleName = d.getSimpleName().toString();
		String name = simpleName + "DefaultTemplate";
		String qualifiedName = packageName + "." + name;
		PrintWriter writer;
		try {
			writer = new PrintWriter(filer.createSourceFile(qualifiedName)
			    .openWriter());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		writer.println("package " + packageName + ";");
		writer.println();
		writer.println("import static " + d.getQualifiedName() + "Meta.*;");
		writer.println("import com.magic.client.TemplateProvider;");
		writer.println();
		writer.println("public class " + name + " implements TemplateProvider {");
		writer.println();
		writer.println("  public static " + name + " instance = new " + name
		    + "();");
		writer.println();
		writer.println("  public String build() {");
		writer.println("    return form;");
		writer.println("  }");
		writer.println();
		writer.println("  public int width() {");
		writer.println("    return 0;");
		writer.println("  }");
		writer.println();
		writer.println("  public boolean hasHeader() {");
		writer.println("    return true;");
		writer.println("  }");
		writer.println();
		writer.println("  public boolean hasInformation() {");
		writer.println("    return false;");
		writer.println("  }");
		writer.println();
		writer.println("  public boolean idVisible() {");
		writer.println("    return true;");
		writer.println("  }");
		writer.println("}");
		writer.close();
	}
}
