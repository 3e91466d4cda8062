// Grails' compile-time transformation writes a one-plugin grails-plugin.xml over the descriptor of
// this module and the stand-ins it loads, so it is turned off; the artefacts are listed by hand.
configuration.disabledGlobalASTTransformations = ['org.grails.compiler.injection.GlobalGrailsClassInjectorTransformation'] as Set
