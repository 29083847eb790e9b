/*
 * Generates a Dagger module for each method marked with @FactoryMethod. For each such method it
 * climbs to the enclosing class and package and reads classAnnotation and baseModule through
 * annotation mirrors. It gathers the classes in the current round that carry classAnnotation and
 * writes a public class named after the enclosing class plus "ConfigModule" into the same package.
 * That class has one private final field, one constructor parameter and one @Named @Provides
 * getter per @FactoryConfig parameter. Methods are handled independently, and one that finds no
 * annotated classes produces no file.
 */
package com.lorrevel.cams.annotation;

import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterSpec;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import dagger.Module;
import dagger.Provides;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.inject.Named;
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
import javax.tools.Diagnostic;

/**
 * Processes {@code @FactoryMethod} annotations.
 *
 */
@SupportedAnnotationTypes("com.lorrevel.cams.annotation.FactoryMethod")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class FactoryMethodProcessor extends AbstractProcessor {

	/**
	 * Matches on the fully qualified type name and returns null when the element lacks the
	 * annotation.
	 */
	private static AnnotationMirror getMirror(Element element, Class<?> annotation) {
		String className = annotation.getName();
		for (AnnotationMirror mirror : element.getAnnotationMirrors()) {
			if (mirror.getAnnotationType().toString().equals(className)) {
				return mirror;
			}
		}
		return null;
	}

	/**
	 * Only values written explicitly in the source are in getElementValues, so an element left at
	 * its default, such as an omitted baseModule, yields null here.
	 */
	private static AnnotationValue getValue(AnnotationMirror annotation, String valueName) {
		for  (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : annotation.getElementValues().entrySet()) {
			if (entry.getKey().getSimpleName().toString().equals(valueName)) {
				return entry.getValue();
			}
		}
		return null;
	}

	@Override
	public boolean process(Set<? extends TypeElement> annotations, final RoundEnvironment roundEnv) {

		// for every found @FactoryMethod annotation
		for (Element elem : roundEnv.getElementsAnnotatedWith(FactoryMethod.class)) {
			// only for factory methods, make sure an executable element
			if (!ExecutableElement.class.isInstance(elem)) {
				continue;
			}

			// extract the enclosing class simple name and package
			ExecutableElement method = (ExecutableElement) elem;
			Element factoryClass = method.getEnclosingElement();
			// Walks outward until a class is reached, so a method in a nested class Outer.Inner
			// gives the class name "Inner".
			for ( ; factoryClass.getKind() != ElementKind.CLASS; factoryClass = factoryClass.getEnclosingElement());
			String className = factoryClass.getSimpleName().toString();
			Element factoryPackage = factoryClass.getEnclosingElement();
			// Continues from the class until the package is reached, so nested classes still land
			// in their top-level package.
			for ( ; factoryPackage.getKind() != ElementKind.PACKAGE; factoryPackage = factoryPackage.getEnclosingElement());
			String packageName = ((PackageElement) factoryPackage).getQualifiedName().toString();

			// debug
			processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE, "FactoryMethod: " + packageName+ "." + className + "." + method.getSimpleName() + "()");

			// get @FactoryMethod annotation
			AnnotationMirror mirror = getMirror(method, FactoryMethod.class);
			if ( mirror == null) {
				continue;
			}

			// get the baseModule from @FactoryMethod annotation, Object means no base
			AnnotationValue baseModuleValue = getValue(mirror, "baseModule");
			// Null means the module is generated as incomplete rather than added to a base module.
			TypeElement baseModule = null;
			if (baseModuleValue != null) {
				baseModule = (TypeElement)processingEnv.getTypeUtils().asElement((TypeMirror) baseModuleValue.getValue());
				// Object is the declared default, so it is treated as no base module; the test
				// looks only at the simple name.
				if (baseModule.getSimpleName().contentEquals("Object")) {
					baseModule = null;
				}
			}

			// get the classAnnotation from @FactoryMethod annotation
			AnnotationValue classAnnotationValue = getValue(mirror, "classAnnotation");
			// classAnnotation has no default, so it must be written on every use and this value is
			// present.
			TypeElement classAnnotation = (TypeElement)processingEnv.getTypeUtils().asElement((TypeMirror) classAnnotationValue.getValue());
			
			
			// get a list of injectable classes by searching for the classAnnotation
			@SuppressWarnings("unchecked")
			Set<TypeElement> builtClasses = (Set<TypeElement>) roundEnv.getElementsAnnotatedWith(classAnnotation);
			
			// Only classes seen in this round count, and with none found no module is written for
			// this method.
			if (builtClasses.size()==0) {
				continue;
			}

			// start building the injects list
			CodeBlock.Builder injectsListBuilder = CodeBlock.builder();
			// Builds an array initializer; for classes a.Foo and a.Bar the block becomes
			// "{a.Foo.class, a.Bar.class}", since $L prints each element's qualified name.
			injectsListBuilder.add("{");

			// add all injectable classes to the 'injectsList'
			boolean first=true;
			for(TypeElement builtClass: builtClasses) {

				// Adding Separator
				if (!first) {
					injectsListBuilder.add(", ");
				}
				first=false;

				// Adding the injected class as '$CLS.class'
				injectsListBuilder.add("$L.class", builtClass);
			}
			injectsListBuilder.add("}");

			// create the module annotation
			AnnotationSpec.Builder moduleBuilder = AnnotationSpec.builder(Module.class)
					.addMember("injects", injectsListBuilder.build());
			// A module that adds to a base gets addsTo, and otherwise it is marked complete =
			// false because its dependencies are supplied elsewhere.
			if (baseModule != null) {
				moduleBuilder.addMember("addsTo", "$L.class", baseModule);
			} else {
				moduleBuilder.addMember("complete", "$L", false);
			}
			AnnotationSpec moduleAnnotation = moduleBuilder.build();

			// get all @FactoryConfig parameters from @FactoryMethod
			List<String> paramNames = new ArrayList<String>();
			// The list keeps the method's parameter order for the generated constructor, while the
			// map supplies each name's type.
			Map<String, TypeName> configParams = new HashMap<String, TypeName>();
			for (VariableElement subElem : method.getParameters()) {
				FactoryConfig configAnnotation = subElem.getAnnotation(FactoryConfig.class);
				if (configAnnotation != null) {
					// The name comes from the annotation value, not the Java parameter name, so it
					// is also the generated field, constructor parameter and @Named key.
					String paramName=configAnnotation.value();
					TypeName paramType = TypeName.get(subElem.asType());
					configParams.put(configAnnotation.value(), paramType);
					paramNames.add(paramName);
				}
			}
			
			// create the base module class builder
			TypeSpec.Builder classBuilder = TypeSpec.classBuilder(className + "ConfigModule")
					.addModifiers(Modifier.PUBLIC)
					.addAnnotation(moduleAnnotation);

			// recorder for final fields to be used in constructor
			MethodSpec.Builder constructorBuilder = MethodSpec
					.constructorBuilder()
					.addModifiers(Modifier.PUBLIC);

			AnnotationSpec provides = AnnotationSpec.builder(Provides.class).build();

			// add a @Provides method for every field in @FactoryConfig
			for (String paramName : paramNames) {

				// Iterating the list rather than the map keeps the constructor's parameters in the
				// same order as the method's config parameters.
				TypeName paramType = configParams.get(paramName);

				// add to class
				classBuilder.addField(paramType, paramName, Modifier.PRIVATE, Modifier.FINAL);

				// add to constructor
				ParameterSpec param = ParameterSpec.builder(configParams.get(paramName), paramName).build();
				constructorBuilder.addParameter(param);
				constructorBuilder.addStatement("this.$N = $N", paramName, paramName);

				// create @Provides
				AnnotationSpec named = AnnotationSpec.builder(Named.class).addMember("value", "$S", paramName).build();
				// The getter name is "get" plus the config name unchanged, so "port" becomes
				// "getport".
				MethodSpec getterMethod = MethodSpec
						.methodBuilder("get" + paramName)
						.returns(paramType)
						.addModifiers(Modifier.PUBLIC)
						.addAnnotation(provides)
						.addAnnotation(named)
						.addStatement("return this.$N", paramName)
						.build();

				// add
				classBuilder.addMethod(getterMethod);
			}
			classBuilder.addMethod(constructorBuilder.build());

			// write it out 
			JavaFile javaFile = JavaFile.builder(packageName, classBuilder.build()).build();
			try {
				// Writing through the Filer lets the compiler compile the generated module in a
				// later round; a failure is reported as a compile error.
				javaFile.writeTo(processingEnv.getFiler());
			} catch (IOException e) {
				processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR,"Got execption while writing generated code: " + e.getMessage());
			}
		}

		// Returning false leaves @FactoryMethod unclaimed, so other processors may still handle
		// it.
		return false;
	}
}
