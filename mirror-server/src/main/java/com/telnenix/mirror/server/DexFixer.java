package com.telnenix.mirror.server;

import com.google.common.base.Optional;
import com.telnenix.mirror.annotation.Keep;

import java.io.File;
import java.io.IOException;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.builder.BuilderInstruction;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.builder.instruction.BuilderInstruction11x;
import org.jf.dexlib2.builder.instruction.BuilderInstruction21c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction35c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction3rc;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.NarrowLiteralInstruction;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.formats.Instruction21c;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.iface.value.EncodedValue;
import org.jf.dexlib2.iface.value.IntEncodedValue;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.reference.ImmutableFieldReference;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

import static org.jf.dexlib2.Opcode.*;

/**
 * Tool for updating a dex file to retrieve resources from MirrorResources instead of the resources table.
 * See {@link #updateDex(File, File, int)}
 */
public class DexFixer {

  /**
   * Modifies the provided dex file to update all resource references with calls to {@link MirrorResources}.
   * If the dex file is inconsistent, nothing is written and this method throws.
   *
   * @param dexToUpdate input dex file
   * @param updatedDex  output dex file
   */
  public static void updateDex(File dexToUpdate, File updatedDex,
                               int apiLevel) throws IOException {

    // The given dex file is assumed to contain any R classes.
    updateDex(dexToUpdate, updatedDex, dexToUpdate, apiLevel);
  }

  /**
   * Modifies the provided dex file to update all resource references with calls to {@link MirrorResources}.
   * If the dex file is inconsistent, nothing is written and this method throws.
   *
   * @param dexToUpdate           input dex file
   * @param updatedDex            output dex file
   * @param dexContainingRClasses input dex file in which resources R classes exist
   */
  public static void updateDex(File dexToUpdate, File updatedDex, File dexContainingRClasses,
                               int apiLevel) throws IOException {
    // R classes are read first, from whichever dex holds them. The id map built here is then
    // applied to dexToUpdate, which may be a different file.
    DexFile df = DexFileFactory.loadDexFile(dexContainingRClasses, apiLevel, false);
    Map<Id, Resource> resMap = createResourceMap(df);

    // File.equals compares paths, not contents, so one file named by two different paths is loaded
    // twice.
    if (!dexContainingRClasses.equals(dexToUpdate)) {
      // We need to load our instance to edit the correct dex.
      df = DexFileFactory.loadDexFile(dexToUpdate, apiLevel, false);
    }

    DexFile modifiedDex = updateDex(df, resMap);

    DexFileFactory.writeDexFile(updatedDex.getPath(), modifiedDex);

  }

  /**
   * Builds a mapping from R class resource IDs to MirrorResources equivalents for resources accessible from the provided DexFile.
   */
  private static Map<Id, Resource> createResourceMap(DexFile df) {
    Set<? extends ClassDef> classes = df.getClasses();
    Set<? extends ClassDef> rClasses = getRClasses(classes);
    Map<Id, Resource> resMap = new HashMap<>();
    for (ClassDef def : rClasses) {
      addResources(def, resMap);
    }
    return resMap;
  }

  /**
   * Only called with classes that passed isRClass, so the type suffix is a ResourceType name and
   * the valueOf lookup in Resource succeeds.
   */
  private static void addResources(ClassDef rDef, Map<Id, Resource> resMap) {
    String type = getResourceType(rDef.getType());
    if (type.equals(ResourceType.styleable.name())) {
      // We don't care about the plain "styleable" fields, only the nested styleable indices
      return;
    }

    // At this point, we have a class of the form package.R$type;
    // Inside this class will be many fields with the signature (R int <resource_name>),
    // and which are annotated with their resource Ids in the IntEncodedValue inside the field.
    // So to find all resources in this R class, we must inspect all static fields for the resource IDs.
    for (Field field : rDef.getStaticFields()) {
      String name = field.getName();
      Resource res = new Resource(type, name);
      EncodedValue value = field.getInitialValue();
      // Fields without an int initial value are skipped. If two R classes declare the same id, the
      // later put wins. The classes come from a HashSet, so which one wins is not fixed.
      if (value != null && value instanceof IntEncodedValue) {
        int intValue = ((IntEncodedValue) value).getValue();
        Id id = new Id(intValue);
        resMap.put(id, res);
      }
    }
  }

  /**
   * Parses e.g. "Lpkg/name/R$string;" into just "string".
   */
  private static String getResourceType(String rClassType) {
    // Example: "Lpkg/name/R$string;" splits into "Lpkg/name/R" and "string;", and dropping the
    // last character gives "string". Only the segment between the first and second '$' is kept.
    String type = rClassType.split("\\$")[1];
    return type.substring(0, type.length() - 1);
  }

  /**
   * Gets the subset of the input {@code classes} which are R classes.
   */
  private static Set<ClassDef> getRClasses(Set<? extends ClassDef> classes) {
    Set<ClassDef> rClasses = new HashSet<>();
    for (ClassDef def : classes) {
      if (isRClass(def)) {
        rClasses.add(def);
      }
    }
    return rClasses;
  }

  private static boolean isRClass(ClassDef def) {
    return isRClass(def.getType());
  }

  private static boolean isRClass(String type) {
    // lastIndexOf gives -1 when there is no '/', so the name then starts at index 0. Example:
    // "Lcom/a/R$id;" gives "R$id", then resType "id".
    int baseNameStart = type.lastIndexOf('/') + 1;

    // -1 to strip away the trailing ';'
    String className = type.substring(baseNameStart, type.length() - 1);

    // The suffix must equal a ResourceType constant exactly. Other inner classes, and classes
    // merely named R, are not treated as R classes.
    if (className.startsWith("R$")) {
      String resType = className.substring(2);
      for (ResourceType t : ResourceType.values()) {
        if (t.name().equals(resType)) {
          return true;
        }
      }
      return false;
    } else {
      return false;
    }
  }

  /**
   * Creates a dex file with all resource references fixed.
   */
  private static DexFile updateDex(DexFile df, Map<Id, Resource> resMap) throws IOException {
    // Transform the provided dex into a list where all the methods have been processed.
    List<ClassDef> newClasses = new ArrayList<>();
    for (ClassDef def : df.getClasses()) {
      // R classes keep their static initial values, so the ids the map was built from stay in the
      // output.
      if (isRClass(def)) {
        // This class already contains information about the resource IDs available in the application from which the dex came.
        // It is kept unchanged.
        newClasses.add(def);
      } else {
        List<Method> methods = new ArrayList<>();
        for (Method method : def.getMethods()) {
          MethodImplementation impl = method.getImplementation();
          // Abstract and native methods have no implementation and are copied as is.
          if (impl == null) {
            methods.add(method);
          } else {
            methods.add(new ImmutableMethod(method.getDefiningClass(),
                    method.getName(),
                    method.getParameters(),
                    method.getReturnType(),
                    method.getAccessFlags(),
                    method.getAnnotations(),
                    fixMethod(impl, resMap)
            ));
          }
        }
        // Fields and the other class attributes are reused unchanged; only method bodies are
        // rewritten.
        newClasses.add(new ImmutableClassDef(def.getType(),
                def.getAccessFlags(),
                def.getSuperclass(),
                def.getInterfaces(),
                def.getSourceFile(),
                def.getAnnotations(),
                def.getFields(),
                methods)
        );
      }
    }
    return dexFileWithClasses(newClasses);
  }

  /**
   * Creates a {@link DexFile} wrapper for a collection of ClassDefs.
   */
  private static DexFile dexFileWithClasses(final Collection<ClassDef> classes) {
    // The set view iterates the list directly and never removes duplicates. The list holds each
    // input class once, so size() matches the iteration.
    return new DexFile() {
      @Override
      public Set<? extends ClassDef> getClasses() {
        return new AbstractSet<ClassDef>() {
          @Override
          public Iterator<ClassDef> iterator() {
            return classes.iterator();
          }

          @Override
          public int size() {
            return classes.size();
          }
        };
      }
    };
  }

  /**
   * Updates the provided MethodImplementation to fix resource references in the provided resMap.
   */
  private static MethodImplementation fixMethod(MethodImplementation impl, Map<Id, Resource> resMap) {
    MutableMethodImplementation mutableImpl = new MutableMethodImplementation(impl);

    // The loop re-reads size() each pass because the fixers insert instructions. Each fixer
    // returns how many it added. Adding that to i, plus the loop's own increment, moves past the
    // inserted call and move-result so they are not examined again. Only the first matching check
    // runs for an instruction.
    final List<? extends Instruction> instructions = mutableImpl.getInstructions();
    for (int i = 0; i < instructions.size(); i++) {
      Instruction inst = instructions.get(i);
      if (referencesResourceLiteral(inst, resMap)) {
        // Replace all references to resources with calls to MirrorResource.
        i += fixResourceLiteral(mutableImpl, resMap, i);
      } else if (referencesStyleableArray(inst)) {
        i += fixStyleableArrayReference(mutableImpl, i);
      } else if (referencesStaticResourceField(inst)) {
        i += fixStaticResourceReference(mutableImpl, i);
      } else if (invokesIsInEditMode(inst)) {
        i += replaceInvokeIsInEditMode(mutableImpl, i);
      }
    }

    return mutableImpl;
  }

  private static int replaceInvokeIsInEditMode(MutableMethodImplementation mutableImpl, int index) {
    List<BuilderInstruction> instructions = mutableImpl.getInstructions();
    // When the call is the last instruction, or its result is not moved into a register, it is
    // left untouched.
    if (index < instructions.size() - 1) {
      BuilderInstruction nextInst = instructions.get(index + 1);
      if (MOVE_RESULT.equals(nextInst.getOpcode())) {
        int register = ((OneRegisterInstruction) nextInst).getRegisterA();
        BuilderInstruction fieldGet = sget_boolean(register, "Lcom/telnenix/mirror/MirrorResources;", "inEditMode", "Z");
        // The invoke becomes an sget-boolean of MirrorResources.inEditMode into the move-result's
        // register, and the move-result is removed. The count is unchanged, so 0 is returned.
        mutableImpl.replaceInstruction(index, fieldGet);
        mutableImpl.removeInstruction(index+1);
        return 0;
      }
    }
    return 0;
  }

  private static BuilderInstruction sget_boolean(int register, String definingClass, String fieldName, String fieldType) {
    Reference ref = new ImmutableFieldReference(definingClass, fieldName, fieldType);
    return new BuilderInstruction21c(SGET_BOOLEAN, register, ref);
  }

  private static boolean invokesIsInEditMode(Instruction inst) {
    Opcode opcode = inst.getOpcode();
    // Only virtual and super calls match. The class owning the method is not checked, so any
    // parameterless isInEditMode returning boolean is replaced.
    boolean opcodeMatches = INVOKE_VIRTUAL.equals(opcode) ||
            INVOKE_VIRTUAL_RANGE.equals(opcode) ||
            INVOKE_SUPER.equals(opcode) ||
            INVOKE_SUPER_RANGE.equals(opcode);
    if (!opcodeMatches) {
      return false;
    }

    if (!(inst instanceof ReferenceInstruction)) {
      return false;
    }

    ReferenceInstruction rinst = (ReferenceInstruction) inst;
    Reference reference = rinst.getReference();
    if (!(reference instanceof MethodReference)) {
      return false;
    }

    MethodReference mref = (MethodReference) reference;
    return "isInEditMode".equals(mref.getName()) &&
            mref.getParameterTypes().size() == 0 &&
            "Z".equals(mref.getReturnType());
  }

  /**
   * Replaces a narrow literal instruction at {@code index} with the corresponding call to {@link MirrorResources},
   * as encoded in the {@code resMap}.
   *
   * @return number of instructions added
   */
  private static int fixResourceLiteral(MutableMethodImplementation mutableImpl, Map<Id, Resource> resMap, int index) {
    // Replace all resource literals with calls to MirrorResources
    Instruction inst = mutableImpl.getInstructions().get(index);
    Optional<Id> opLiteralId = getResourceId(inst, resMap);
    if (!opLiteralId.isPresent()) {
      // Instruction doesn't reference a resource. Do nothing.
      return 0;
    }

    Id literalId = opLiteralId.get();
    int register = ((OneRegisterInstruction) inst).getRegisterA();
    Resource res = resMap.get(literalId);
    return replaceWithMirrorCall(mutableImpl, res, register, index);
  }

  private static boolean referencesResourceLiteral(Instruction instruction, Map<Id, Resource> resMap) {
    return getResourceId(instruction, resMap).isPresent();
  }

  private static Optional<Id> getResourceId(Instruction instruction, Map<Id, Resource> resMap) {
    // Every instruction with a narrow int literal equal to a known id is rewritten, whatever the
    // value is later used for.
    if (instruction instanceof NarrowLiteralInstruction) {
      int literal = ((NarrowLiteralInstruction) instruction).getNarrowLiteral();
      Id literalId = new Id(literal);
      if (resMap.containsKey(literalId)) {
        return Optional.of(literalId);
      }
    }
    return Optional.absent();
  }

  /**
   * replaces instruction {@code index} with a call to the MirrorResources.get* method corresponding to the {@code res}.
   *
   * @return number of instructions added
   */
  private static int replaceWithMirrorCall(MutableMethodImplementation mutableImpl, Resource res, int register, int index) {
    // The target register is reused for the name string, the call argument and the result, so no
    // new register is needed. Example: `const v3, <id>` becomes `const-string v3, "app_name"`,
    // `invoke-static {v3}, getString(String)I`, `move-result v3`. That is two added instructions.
    mutableImpl.replaceInstruction(index, constStringInstruction(register, res.name));
    index++;
    String resMethod = resourceGetter(res);
    BuilderInstruction callMirror = callMirrorResources(register, plainGetter(resMethod));
    mutableImpl.addInstruction(index, callMirror);
    index++;
    mutableImpl.addInstruction(index, new BuilderInstruction11x(MOVE_RESULT, register));
    return 2;
  }

  /**
   * Updates the provided instruction at index to use MirrorResources instead of direct references to the resource tables.
   *
   * @return number of instructions added
   */
  private static int fixStaticResourceReference(MutableMethodImplementation mutableImpl, int index) {
    Instruction inst = mutableImpl.getInstructions().get(index);
    Optional<Resource> opReferencedId = getStaticResourceReference(inst);

    if (!opReferencedId.isPresent()) {
      return 0;
    }

    if (opReferencedId.get().type == ResourceType.styleable) {
      // We expect any `R.styleable.*` array references to have been handled before fixStaticResourceReference() gets called.
      // R.styleable array references must be fetched with MirrorResources#getStyleableArray instead of an MirrorResources#get* call.
      return 0;
    }

    int register = ((OneRegisterInstruction) inst).getRegisterA();

    Resource res = opReferencedId.get();

    return replaceWithMirrorCall(mutableImpl, res, register, index);
  }

  /**
   * Gets the resource that the provided instruction is referencing, or {@link Optional#absent()} if a resource is not being referenced.
   */
  private static Optional<Resource> getStaticResourceReference(Instruction instruction) {
    // Only sget, the 32-bit static read, matches here. R.styleable int[] fields are read with
    // sget-object and are handled by getRStyleableArrayName.
    if (instruction instanceof Instruction21c && SGET.equals(instruction.getOpcode())) {
      Reference ref = ((ReferenceInstruction) instruction).getReference();
      if (ref instanceof FieldReference) {
        FieldReference fieldRef = (FieldReference) ref;
        return getResourceFromReference(fieldRef);
      }
    }
    return Optional.absent();
  }

  private static boolean referencesStaticResourceField(Instruction instruction) {
    Optional<Resource> res = getStaticResourceReference(instruction);
    return res.isPresent();
  }

  /**
   * Gets the {@link Resource} that the provided reference points to, e.g. "Lpkg/name/R$string" + "field" -> (string, field).
   */
  private static Optional<Resource> getResourceFromReference(FieldReference ref) {
    String definingClass = ref.getDefiningClass();
    if (!isRClass(definingClass)) {
      // The field isn't a reference to some R.* class - it's irrelevant.
      return Optional.absent();
    }

    String type = getResourceType(definingClass);

    if ("styleable".equals(type) && "I".equals(ref.getType())) {
      // R.styleable.* fields may either be a reference to an array containing the styleable indices (type [I), or
      // a reference to a specific styleable index (type I).
      // The former (array reference) is handled by getRStyleableArrayName(), so unless the array name is hit and ignored,
      // we shouldn't hit this.

      // R.styleable.*fields of type I are interesting though, so we mark it as a separate type.
      // We will handle these by fetching the styleable index from MirrorResources#getStyleableIndex(name).
      type = "styleableIndex";
    }

    return Optional.of(new Resource(type, ref.getName()));
  }

  private static MethodReference plainGetter(String methodName) {
    return mirrorGetter(methodName, "I");
  }

  private static MethodReference mirrorGetter(String methodName, String returnType) {
    String className = "Lcom/telnenix/mirror/MirrorResources;";
    return new ImmutableMethodReference(
            className,
            methodName,
            Arrays.asList("Ljava/lang/String;"),
            returnType);
  }

  private static BuilderInstruction callMirrorResources(int register, MethodReference methodRef) {
    if (register < 0x10) {
      // The non-range invoke format can only encode registers v0-v15; higher registers need the range form.
      return new BuilderInstruction35c(INVOKE_STATIC, 1, register, 0, 0, 0, 0, methodRef);
    } else {
      return new BuilderInstruction3rc(INVOKE_STATIC_RANGE, register, 1, methodRef);
    }
  }

  private static BuilderInstruction constStringInstruction(int register, String string) {
    return new BuilderInstruction21c(CONST_STRING, register, new ImmutableStringReference(string));
  }

  private static boolean referencesStyleableArray(Instruction instruction) {
    return getRStyleableArrayName(instruction).isPresent();
  }

  /**
   * replaces instruction {@code index} with a call to the MirrorResources.getStyleableArray(thisArrayName) method.
   *
   * @return number of instructions added
   */
  private static int fixStyleableArrayReference(MutableMethodImplementation mutableImpl, int index) {
    Instruction inst = mutableImpl.getInstructions().get(index);
    Optional<String> opArrayName = getRStyleableArrayName(inst);
    if (!opArrayName.isPresent()) {
      // The instruction isn't referencing an interesting styleable array.
      // Do nothing.
      return 0;
    }

    String arrayName = opArrayName.get();
    int register = ((OneRegisterInstruction) inst).getRegisterA();
    mutableImpl.replaceInstruction(index, constStringInstruction(register, arrayName));
    index++;
    BuilderInstruction callMirror = callMirrorResources(register, styleableArrayGetter());
    mutableImpl.addInstruction(index, callMirror);
    index++;
    // getStyleableArray returns int[], so the result needs move-result-object rather than
    // move-result.
    mutableImpl.addInstruction(index, new BuilderInstruction11x(MOVE_RESULT_OBJECT, register));
    return 2;
  }

  private static MethodReference styleableArrayGetter() {
    return mirrorGetter("getStyleableArray", "[I");
  }

  /**
   * If the provided instruction is getting a reference to the singular array of ints for styleable resources,
   * like `Lpkg/R$styleable;.*` (i.e. a field in the R$styleable class of type `[I`), this returns the array name,
   * e.g. `ActionBar`, which can be used to look up the correct styleable array.
   */
  private static Optional<String> getRStyleableArrayName(Instruction instruction) {
    if (instruction instanceof Instruction21c &&
            instruction.getOpcode().equals(SGET_OBJECT)) {
      Reference ref = ((ReferenceInstruction) instruction).getReference();
      if (ref instanceof FieldReference) {
        FieldReference fieldRef = (FieldReference) ref;
        // The defining class is matched by substring, not by isRClass, so any descriptor
        // containing "R$styleable" qualifies.
        boolean styleable = fieldRef.getDefiningClass().contains("R$styleable");
        boolean intArray = fieldRef.getType().equals("[I");
        if (styleable && intArray) {
          return Optional.of(fieldRef.getName());
        }
      }
    }
    return Optional.absent();
  }

  private static String resourceGetter(Resource res) {
    switch (res.type) {
      case anim:
        return "getAnim";
      case animator:
        return "getAnimator";
      case array:
        return "getArray";
      case attr:
        return "getAttr";
      case bool:
        return "getBool";
      case color:
        return "getColor";
      case dimen:
        return "getDimen";
      case drawable:
        return "getDrawable";
      case fraction:
        return "getFraction";
      case id:
        return "getId";
      case integer:
        return "getInteger";
      case interpolator:
        return "getInterpolator";
      case layout:
        return "getLayout";
      case menu:
        return "getMenu";
      case mipmap:
        return "getMipMap";
      case plurals:
        return "getPlurals";
      case raw:
        return "getRaw";
      case string:
        return "getString";
      case style:
        return "getStyle";
      case xml:
        return "getXml";
      case styleableIndex:
        return "getStyleableIndex";
      case styleable:
        // Reaching this means a styleable array was routed to an int getter.
        // fixStaticResourceReference returns early for these before asking for a getter.
        throw new IllegalArgumentException("Styleable arrays should be should be retrieved using MirrorResources#getStyleableArray, not an id-returning resource getter.");
      default:
        throw new IllegalArgumentException("Unsupported resource type: " + res.type);
    }
  }

  /**
   * Mirrors the R.Resource types.
   */
  @Keep
  enum ResourceType {
    /**
     * Constant names are compared as strings with R class suffixes and Resource type names, so
     * they must keep their exact lowercase spelling.
     */
    anim,
    animator,
    array,
    attr,
    bool,
    color,
    dimen,
    drawable,
    fraction,
    id,
    integer,
    interpolator,
    layout,
    menu,
    mipmap,
    plurals,
    raw,
    string,
    style,
    styleable,
    styleableIndex,  // Not an actual resource type - but R.styleable.* directly contains integers for styleable properties.
    xml,
  }

  static class Resource {
    final ResourceType type;
    final String name;

    Resource(String typeStr, String name) {
      // valueOf throws IllegalArgumentException for a name that is not a constant. Callers only
      // pass suffixes that passed isRClass, or "styleableIndex".
      this.type = ResourceType.valueOf(typeStr);
      this.name = name;
    }

    @Override
    public String toString() {
      return String.format("(%s, %s)", type.name(), name);
    }
  }

  /**
   * Value-based equals and hashCode let ids read from literals find the entries created from R
   * fields.
   */
  static class Id {
    final int value;

    Id(int value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return Integer.toString(value);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof Id) {
        Id other = (Id) obj;
        return other.value == value;
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      return Integer.valueOf(value).hashCode();
    }
  }
}
