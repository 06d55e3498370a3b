/*
 * Rewrites each registrar's component list so that every named component's factory runs between a
 * FirebaseTrace push of its name and a pop.
 */
package app.components;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.tracing.FirebaseTrace;

import java.util.ArrayList;
import java.util.List;

public class ComponentRegistrarProcessor implements com.google.firebase.components.ComponentRegistrarProcessor
{
	/**
	 * The pop sits in finally, so the trace stack stays balanced even when the factory throws.
	 */
	private static Object runTraced(String componentName, Component component, ComponentContainer container) {
		try {
			FirebaseTrace.pushTrace(componentName);
			return component.getFactory().create(container);
		} finally {
			FirebaseTrace.popTrace();
		}
	}

	// Wraps the factory of every named component so that its creation runs inside a trace section.
	@Override
	public List processRegistrar(ComponentRegistrar registrar) {
		List components = new ArrayList();
		for (Component component : registrar.getComponents()) {
			String componentName = component.getName();
			if (componentName != null) {
				// The unwrapped component is captured separately because component is reassigned
				// below and the lambda must still call the original factory; unnamed components
				// are added unchanged.
				Component original = component;
				component = component.withFactory((container) -> runTraced(componentName, original, container));
			}
			components.add(component);
		}
		return components;
	}
}
