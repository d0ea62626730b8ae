// Calls the example's Calculator through its generated JS proxy: node example/call.mjs 3 4 Ada
import '../stubs/FeatureAbility.mjs';
import Calculator from '../target/example/js/Calculator.js';

const [a, b, name] = process.argv.slice(2);
const calculator = new Calculator();
console.log(`add(${a}, ${b}) = ${await calculator.add(Number(a), Number(b))}`);
console.log(`greet(${name}) = ${await calculator.greet(name)}`);
